/*
 * Shows an address form for one shipping's checkout and passes the entered values to
 * CheckoutService.continueCheckout. The form is prefilled from the first stored address record, or
 * from the device locale's country when there is none. The fragment's callbacks forward to
 * companion functions that take the fragment as a parameter and reach its views through
 * requireView() or its activity. onResume starts observing the address records and the shipping,
 * and cart items are observed only after the address query reports exactly one record. onPause
 * removes all three listeners, so observation runs only while the fragment is resumed.
 */
package app.payment

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import database.AddressSaver
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.material.textfield.TextInputEditText
import model.AddressRecord
import models.CartItem
import models.Shipping
import queries.RealmQueries
import io.realm.ObjectChangeSet
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import utils.ActivityUtils
import utils.DimensionUtils
import com.afollestad.materialdialogs.MaterialDialog
import app.helpers.ButtonStyler
import app.helpers.CountryNames
import app.res.ViewIds
import services.CheckoutService
import java.util.Locale

/**
 * Collects the delivery address for the checkout of one shipping, given by shippingId. While
 * resumed it pops the back stack when the cart empties, when the shipping fails isValid() or turns
 * inactive, or when the user query holds anything other than exactly one record.
 */
class AddressPaymentFragment : Fragment(), TextView.OnEditorActionListener {

    /**
     * Host activity, assigned in onCreate; any use before onCreate throws because it is lateinit.
     */
    lateinit var activity: AppActivity

    /**
     * Id of the shipping being checked out, read in onCreate; it stays 0 when neither saved state
     * nor arguments are present.
     */
    private var shippingId = 0L
    /**
     * Live query handles kept so their listeners can be removed in onPause or replaced when
     * observation restarts.
     */
    private var cartItemsResult: RealmResults<CartItem>? = null
    private var shippingResult: Shipping? = null
    private var usersResult: RealmResults<AddressRecord>? = null
    /**
     * Country code to display name map, built once in onCreate; onCountryClick falls back to
     * building it again if this is still null.
     */
    private var countries: Map<String, String>? = null

    companion object {

        private const val SHIPPING_ID_KEY = "shippingId"

        private const val ADDRESS_PAYMENT_KEY = "AddressPayment"

        /**
         * Exposes the fragment's constant string key to callers.
         */
        val key: String
            get() = ADDRESS_PAYMENT_KEY

        /**
         * Stores the id in the arguments bundle rather than a field, so onCreate can read it back
         * after the system recreates the fragment.
         */
        fun newInstance(shippingId: Long): AddressPaymentFragment {
            val fragment = AddressPaymentFragment()
            val args = Bundle()
            args.putLong(SHIPPING_ID_KEY, shippingId)
            fragment.arguments = args
            return fragment
        }

        /**
         * Builds a fresh AddressSaver over the Realm it is given, so the write goes through the
         * transaction Realm supplied by the caller rather than the activity's.
         */
        private fun saveAddressRequest(id: Long?, street: String, street2: String, postalCode: String, locality: String, country: String, phoneNumber: String, realm: Realm) {
            AddressSaver(realm).addressDao.updateAddress(id,
                    street,
                    street2,
                    postalCode,
                    locality,
                    country,
                    phoneNumber)
        }

        /**
         * Public entry point that only delegates to saveAddressRequest with the same arguments.
         */
        fun saveAddress(id: Long?, street: String, street2: String, postalCode: String, locality: String, country: String, phoneNumber: String, realm: Realm) {
            saveAddressRequest(id, street, street2, postalCode, locality, country, phoneNumber, realm)
        }

        /**
         * Ends the address step once the active, allowed cart items query yields an empty list;
         * the change set is not inspected.
         */
        private fun onCartItemsChanged(dialog: AddressPaymentFragment, cartItemsRealmResult: RealmResults<CartItem>, changeSet: OrderedCollectionChangeSet) {
            if (RealmQueries.toList(cartItemsRealmResult).isEmpty()) {
                dialog.activity.supportFragmentManager.popBackStack()
            }
        }

        private fun onShippingChanged(dialog: AddressPaymentFragment, shipping: Shipping, changeSet: ObjectChangeSet?) {
            // Either check failing is enough: a shipping that is still active but fails isValid() also
            // ends the step.
            if (!shipping.isValid() || !shipping.active) {
                dialog.activity.supportFragmentManager.popBackStack()
            }
        }

        /**
         * Runs on every change of the address records. Exactly one record (re)starts cart
         * observation, which replaces any earlier cart listener. Zero or several records pop the
         * back stack instead.
         */
        private fun onUsersChanged(dialog: AddressPaymentFragment, users: RealmResults<AddressRecord>, changeSet: OrderedCollectionChangeSet) {
            if (users.size == 1) {
                dialog.observeCartItems()
            } else {
                dialog.activity.supportFragmentManager.popBackStack()
            }
        }

        private fun hideKeyboardOnTouch(dialog: AddressPaymentFragment, view: View, event: MotionEvent): Boolean {
            // Returns false so the touch is not consumed and the scroll view still scrolls.
            ActivityUtils.hideKeyboard(dialog.activity)
            return false
        }

        private fun onCountryClick(dialog: AddressPaymentFragment, view: View) {
            ActivityUtils.hideKeyboard(dialog.activity)
            // The map keys are country codes and the values are display names. The dialog lists
            // the names, and the preselected index is the position of the locale's code among the
            // keys, or -1 when the code is not a key.
            val countryList = dialog.countries ?: CountryNames.getSortedCountryNames()
            val defaultCountry = Locale.getDefault().country
            MaterialDialog.Builder(dialog.activity).title(R.string.select_country).items(*countryList.values.toTypedArray()).negativeText(android.R.string.cancel).positiveText(android.R.string.ok).itemsCallbackSingleChoice(countryList.keys.indexOfFirst { code -> code == defaultCountry }) { materialDialog, itemView, which, text -> onCountrySelected(dialog, materialDialog, itemView, which, text) }.show()
        }

        private fun onCountrySelected(dialog: AddressPaymentFragment, materialDialog: MaterialDialog, view: View, i: Int, charSequence: CharSequence?): Boolean {
            // Writes the chosen display name, not the code, into the country field;
            // onContinueClick later reads this text as the country.
            dialog.requireView().findViewById<TextView>(ViewIds.countryTextView)!!.text = charSequence
            return true
        }

        private fun onContinueClick(dialog: AddressPaymentFragment, view: View) {
            val rootView = dialog.requireView()

            // Only street2 is optional; the other seven values must be non-empty to continue.
            val street = rootView.findViewById<TextInputEditText>(ViewIds.streetInput)!!.text.toString()
            val street2 = rootView.findViewById<TextInputEditText>(ViewIds.street2Input)!!.text.toString()
            val postalCode = rootView.findViewById<TextInputEditText>(ViewIds.postalCodeInput)!!.text.toString()
            val locality = rootView.findViewById<TextInputEditText>(ViewIds.localityInput)!!.text.toString()
            val country = rootView.findViewById<TextView>(ViewIds.countryTextView)!!.text.toString()
            val phoneNumber = rootView.findViewById<TextInputEditText>(ViewIds.phoneNumberInput)!!.text.toString()
            val houseText = rootView.findViewById<TextInputEditText>(ViewIds.houseInput)!!.text.toString()
            val deliveryText = rootView.findViewById<TextInputEditText>(ViewIds.deliveryInput)!!.text.toString()
            if (street.isNotEmpty() && postalCode.isNotEmpty() && locality.isNotEmpty() && country.isNotEmpty() && phoneNumber.isNotEmpty() && houseText.isNotEmpty() && deliveryText.isNotEmpty()) {
                // The first stored address record supplies the id to update; when there is none,
                // nothing is saved even if the switch is on.
                var currentAddress: AddressRecord? = dialog.activity.dao.addressDao.query().findFirst()
                val addressId = currentAddress?.id
                if (rootView.findViewById<SwitchCompat>(ViewIds.saveAddressSwitch)!!.isChecked && addressId != null) {
                    // The save runs on a background transaction with its own Realm instance.
                    // continueCheckout below does not wait for it.
                    dialog.activity.dao.realm.executeTransactionAsync {
                        saveAddress(addressId, street, street2, postalCode, locality, country, phoneNumber, it)
                    }
                }
                // Checkout continues with the entered values whether or not they were saved.
                CheckoutService.continueCheckout(dialog.activity, dialog.shippingId, street, street2, postalCode, locality, country, phoneNumber, houseText, deliveryText)
            } else {
                // Marks that a field has already taken focus, so only the first empty field in the
                // order below gets focus while every empty field gets an error. For example, with
                // street and locality empty, both show the error and focus lands on street.
                var scrolledToInput = false
                MaterialDialog.Builder(dialog.activity)
                        .title(dialog.activity.getString(R.string.field_required))
                        .content(dialog.activity.getString(R.string.fill_to_continue))
                        .positiveText(dialog.resources.getString(android.R.string.ok))
                        .cancelable(true)
                        .show()
                YoYo.with(Techniques.Shake).duration(500).playOn(rootView.findViewById<View>(ViewIds.buttonContinue))
                if (street.isEmpty()) {
                    rootView.findViewById<TextInputEditText>(ViewIds.streetInput)!!.requestFocus()
                    rootView.findViewById<TextInputEditText>(ViewIds.streetInput)!!.error = dialog.activity.getString(R.string.field_cant_be_empty)
                    scrolledToInput = true
                }
                if (postalCode.isEmpty()) {
                    rootView.findViewById<TextInputEditText>(ViewIds.postalCodeInput)!!.error = dialog.activity.getString(R.string.field_cant_be_empty)
                    if (!scrolledToInput) {
                        rootView.findViewById<TextInputEditText>(ViewIds.postalCodeInput)!!.requestFocus()
                        scrolledToInput = true
                    }
                }
                if (locality.isEmpty()) {
                    rootView.findViewById<TextInputEditText>(ViewIds.localityInput)!!.error = dialog.activity.getString(R.string.field_cant_be_empty)
                    if (!scrolledToInput) {
                        rootView.findViewById<TextInputEditText>(ViewIds.localityInput)!!.requestFocus()
                        scrolledToInput = true
                    }
                }
                if (country.isEmpty()) {
                    rootView.findViewById<TextView>(ViewIds.countryTextView)!!.error = dialog.activity.getString(R.string.field_cant_be_empty)
                    if (!scrolledToInput) {
                        rootView.findViewById<TextView>(ViewIds.countryTextView)!!.requestFocus()
                        scrolledToInput = true
                    }
                }
                if (phoneNumber.isEmpty()) {
                    rootView.findViewById<TextInputEditText>(ViewIds.phoneNumberInput)!!.error = dialog.activity.getString(R.string.field_cant_be_empty)
                    if (!scrolledToInput) {
                        rootView.findViewById<TextInputEditText>(ViewIds.phoneNumberInput)!!.requestFocus()
                        scrolledToInput = true
                    }
                }
                if (houseText.isEmpty()) {
                    rootView.findViewById<TextInputEditText>(ViewIds.houseInput)!!.error = dialog.activity.getString(R.string.field_cant_be_empty)
                    if (!scrolledToInput) {
                        rootView.findViewById<TextInputEditText>(ViewIds.houseInput)!!.requestFocus()
                        scrolledToInput = true
                    }
                }
                if (deliveryText.isEmpty()) {
                    rootView.findViewById<TextInputEditText>(ViewIds.deliveryInput)!!.error = dialog.activity.getString(R.string.field_cant_be_empty)
                    if (!scrolledToInput) {
                        // As the last check, this branch does not need to set scrolledToInput.
                        rootView.findViewById<TextInputEditText>(ViewIds.deliveryInput)!!.requestFocus()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // Restored state takes precedence over the arguments; both carry the id under the same
        // key.
        val myState = savedInstanceState ?: arguments
        if (myState != null) {
            shippingId = myState.getLong(SHIPPING_ID_KEY)
        }
        // Cached here so the country dialog does not rebuild the map on each click.
        countries = CountryNames.getSortedCountryNames()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_address_payment, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(SHIPPING_ID_KEY, shippingId)
    }

    override fun onResume() {
        super.onResume()

        activity.findViewById<TextView>(ViewIds.textViewTitle)!!.text = activity.getString(R.string.delivery_address_title)
        ActivityUtils.hideKeyboard(activity)
        // Users are observed before the shipping. Cart items are not observed here but from
        // onUsersChanged, once the address query has loaded with exactly one record.
        observeUsers()
        observeShipping()
    }

    override fun onPause() {
        // Listeners are removed before super.onPause so no callback can pop the back stack while
        // the fragment is not resumed.
        usersResult?.removeAllChangeListeners()
        cartItemsResult?.removeAllChangeListeners()
        shippingResult?.removeAllChangeListeners()
        super.onPause()
        ActivityUtils.hideKeyboard(activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every input, including the optional street2, routes editor actions through
        // onEditorAction, which only acts on the required ones.
        view.findViewById<TextInputEditText>(ViewIds.streetInput)!!.setOnEditorActionListener(this)
        view.findViewById<TextInputEditText>(ViewIds.street2Input)!!.setOnEditorActionListener(this)
        view.findViewById<TextInputEditText>(ViewIds.postalCodeInput)!!.setOnEditorActionListener(this)
        view.findViewById<TextInputEditText>(ViewIds.localityInput)!!.setOnEditorActionListener(this)
        view.findViewById<TextView>(ViewIds.countryTextView)!!.setOnEditorActionListener(this)
        view.findViewById<TextInputEditText>(ViewIds.phoneNumberInput)!!.setOnEditorActionListener(this)
        view.findViewById<TextInputEditText>(ViewIds.houseInput)!!.setOnEditorActionListener(this)
        view.findViewById<TextInputEditText>(ViewIds.deliveryInput)!!.setOnEditorActionListener(this)

        // Prefill uses the first address record at view creation; later changes to that record do
        // not refill the fields.
        val user: AddressRecord? = activity.dao.addressDao.query().findFirst()
        if (user != null) {
            fillAddressFields(user)
        } else {
            // Without a stored record, the country defaults to the locale's display name, matching
            // the form the country dialog writes.
            view.findViewById<TextView>(ViewIds.countryTextView)!!.text = Locale.getDefault().displayCountry
        }

        view.findViewById<ScrollView>(ViewIds.scrollView)!!.setOnTouchListener { touchedView, motionEvent -> AddressPaymentFragment.hideKeyboardOnTouch(this@AddressPaymentFragment, touchedView, motionEvent) }

        view.findViewById<TextView>(ViewIds.countryTextView)!!.setOnClickListener { clickedView -> AddressPaymentFragment.onCountryClick(this@AddressPaymentFragment, clickedView) }

        val buttonStyler = ButtonStyler
        // getView() returns the view passed to this method, since onCreateView has already
        // returned it.
        val continueButton = this.getView()!!.findViewById<Button>(ViewIds.buttonContinue)
        buttonStyler.applyBackground(continueButton,
                ContextCompat.getColor(activity, R.color.action_button_green),
                false,
                buttonStyler.buildCornerRadii(true, true, DimensionUtils.dpToPx(activity, 5f).toFloat()),
                DimensionUtils.dpToPx(activity, 1f))
        // The click goes to the companion function with the fragment, which validates the fields
        // and then saves and continues.
        continueButton.setOnClickListener { AddressPaymentFragment.onContinueClick(this@AddressPaymentFragment, continueButton) }
    }

    /**
     * Consumes the action and shows an error only when three things hold. The view is one of the
     * seven required fields, with street2 excluded. The event is Enter or numpad Enter, or the
     * action is Done or Next. The field is empty. In every other case it returns false, so the
     * default behaviour, such as moving to the next field, still happens.
     */
    override fun onEditorAction(view: TextView, i: Int, keyEvent: KeyEvent?): Boolean {
        val rootView = requireView()
        return if (
            (rootView.findViewById<View>(ViewIds.streetInput).id == view.id ||
            rootView.findViewById<View>(ViewIds.postalCodeInput).id == view.id ||
            rootView.findViewById<View>(ViewIds.localityInput).id == view.id ||
            rootView.findViewById<View>(ViewIds.countryTextView).id == view.id ||
            rootView.findViewById<View>(ViewIds.phoneNumberInput).id == view.id ||
            rootView.findViewById<View>(ViewIds.houseInput).id == view.id ||
            rootView.findViewById<View>(ViewIds.deliveryInput).id == view.id)
            &&
            (keyEvent != null && (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER || keyEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) || i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_NEXT)
            &&
            view.text.toString().isEmpty()
        ) {
            view.error = activity.getString(R.string.field_cant_be_empty)
            true
        } else {
            false
        }
    }

    /**
     * Removes the previous cart listener first, so repeated calls from onUsersChanged keep only
     * one listener registered.
     */
    private fun observeCartItems() {
        if (cartItemsResult != null) {
            cartItemsResult!!.removeAllChangeListeners()
        }
        // The async query delivers its first result through the listener, so an empty cart is
        // detected as soon as the query loads.
        val cartItemsResults = activity.dao.getCartItemDao().getActiveAndAllowed().findAllAsync()
        cartItemsResults.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<CartItem>> { cartElements, changeSet -> AddressPaymentFragment.onCartItemsChanged(this@AddressPaymentFragment, cartElements, changeSet) })
        cartItemsResult = cartItemsResults
    }

    private fun observeShipping() {
        if (shippingResult != null) {
            shippingResult!!.removeAllChangeListeners()
        }
        // When no active shipping with this id exists, the object loaded by findFirstAsync is not
        // valid, and onShippingChanged then pops the back stack.
        val shippingResults = activity.dao.realm.where(Shipping::class.java).equalTo("active", true).equalTo("id", shippingId).findFirstAsync()
        shippingResults!!.addChangeListener(RealmObjectChangeListener<Shipping> { shipping, changeSet -> AddressPaymentFragment.onShippingChanged(this@AddressPaymentFragment, shipping, changeSet) })
        shippingResult = shippingResults
    }

    /**
     * Clears both the cart listener and the previous users listener before re-registering. Cart
     * observation then waits for onUsersChanged to confirm exactly one record.
     */
    private fun observeUsers() {
        if (cartItemsResult != null) {
            cartItemsResult!!.removeAllChangeListeners()
        }
        if (usersResult != null) {
            usersResult!!.removeAllChangeListeners()
        }
        val usersResults = activity.dao.addressDao.query().findAllAsync()
        usersResults.addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<AddressRecord>> { users, changeSet -> AddressPaymentFragment.onUsersChanged(this@AddressPaymentFragment, users, changeSet) })
        usersResult = usersResults
    }

    private fun fillAddressFields(user: AddressRecord) {
        val rootView = requireView()
        rootView.findViewById<TextInputEditText>(ViewIds.streetInput)!!.setText(user.street)
        rootView.findViewById<TextInputEditText>(ViewIds.street2Input)!!.setText(user.street2)
        rootView.findViewById<TextInputEditText>(ViewIds.postalCodeInput)!!.setText(user.postalCode)
        rootView.findViewById<TextInputEditText>(ViewIds.localityInput)!!.setText(user.locality)
        // An empty stored country falls back to the locale's display country, as in onViewCreated.
        if (user.country.isEmpty()) {
            rootView.findViewById<TextView>(ViewIds.countryTextView)!!.text = Locale.getDefault().displayCountry
        } else {
            rootView.findViewById<TextView>(ViewIds.countryTextView)!!.text = user.country
        }
        rootView.findViewById<TextInputEditText>(ViewIds.phoneNumberInput)!!.setText(user.phoneNumber)
        rootView.findViewById<TextInputEditText>(ViewIds.houseInput)!!.setText(user.houseDetails)
        rootView.findViewById<TextInputEditText>(ViewIds.deliveryInput)!!.setText(user.deliveryDetails)
    }
}
