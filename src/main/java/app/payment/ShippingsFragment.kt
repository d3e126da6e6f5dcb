/*
 * Lets the user pick a shipping mode, either delivery or pickup, for the cart and then passes the
 * choice on to checkout. onStart starts two async Realm queries, one for address records and one
 * for active shippings. Once exactly one address record arrives, a third query for cart items
 * starts. Rows are drawn by renderShippings only when both the cart and the shipping results are
 * loaded and valid, so whichever of those two listeners fires second draws the list. The selected
 * row and id are shared fields: rendering and tapping write them, the command button reads them,
 * and onStop detaches every listener.
 */
package app.payment

import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import services.CheckoutService
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import app.helpers.ButtonStyler
import app.helpers.CartManager
import app.helpers.PriceFormatter
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults
import model.AddressRecord
import models.CartItem
import models.Shipping
import queries.RealmQueries
import theme.ThemeColors
import app.res.ViewIds
import utils.DimensionUtils
import utils.TextViewUtils

class ShippingsFragment : androidx.fragment.app.Fragment() {
    /**
     * Set in onCreate from the host activity; the cast there throws a ClassCastException if the
     * host is any other activity type.
     */
    private lateinit var activity: AppActivity
    private var cartItemsResults: RealmResults<CartItem>? = null
    private var shippingsResults: RealmResults<Shipping>? = null
    private var usersResults: RealmResults<AddressRecord>? = null
    /**
     * Id of the chosen shipping, or null when nothing is chosen. It is cleared at the start of
     * every render, and onCommandClick uses it to query the row again rather than keeping a
     * Shipping object.
     */
    private var selectedShippingId: Long? = null
    /**
     * The row whose check mark is currently shown, kept so that a new tap can hide the old mark.
     */
    private var selectedLayout: android.widget.LinearLayout? = null
    /**
     * Applied only to the text of shipping costs that are not free.
     */
    private var textColor: Int = 0

    fun getAppActivity(): AppActivity {
        return activity
    }

    fun setAppActivity(activity: AppActivity) {
        this.activity = activity
    }

    /**
     * Comportamientos del ciclo de vida
     */

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setAppActivity(getActivity() as AppActivity)
        // Read once here, so a changed preference only shows after the fragment is created again.
        textColor = ThemeColors.getPriceTextColor(getAppActivity().appPreferences)
    }

    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View {
        super.onCreateView(inflater, container, savedInstanceState)
        val checkIcon = ContextCompat.getDrawable(getAppActivity(), R.drawable.ic_done_black_24dp)!!
        checkIcon.setColorFilter(BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(ContextCompat.getColor(getAppActivity(), R.color.beauty_dark_gray2), BlendModeCompat.SRC_ATOP))
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        val rootView = inflater.inflate(R.layout.fragment_shippings, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // The title view belongs to the activity, not to this fragment's layout.
        getAppActivity().findViewById<TextView>(ViewIds.textViewTitle).setText(getAppActivity().getString(R.string.delivery_modes))
        // Addresses come first because the cart query only starts from onUsersChanged; the
        // shippings query runs alongside.
        observeUsers()
        observeShippings()
    }

    override fun onStop() {
        // Removing all three listeners means no Realm callback runs while the fragment is stopped;
        // onStart builds fresh queries when it comes back.
        usersResults?.removeAllChangeListeners()
        cartItemsResults?.removeAllChangeListeners()
        shippingsResults?.removeAllChangeListeners()
        super.onStop()
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button is styled once per view; onCartItemsChanged switches its visibility later.
        val commandsButton = requireView().findViewById<android.widget.Button>(ViewIds.buttonCommand)
        val buttonColor = ContextCompat.getColor(getAppActivity(), R.color.action_button_green)
        val radii = ButtonStyler.buildCornerRadii(true, true, DimensionUtils.dpToPx(getAppActivity(), 5.0f).toFloat())
        ButtonStyler.applyBackground(commandsButton, buttonColor, false, radii, DimensionUtils.dpToPx(getAppActivity(), 1.0f))
        commandsButton.setOnClickListener { onCommandClick(it) }
    }

    /**
     * Eventos de la vista
     */

    private fun onCommandClick(v: android.view.View) {
        // Looks the shipping up again by id and active flag, so a mode deactivated after it was
        // selected gives null and counts as no choice.
        val shipping = selectedShippingId?.let {
            getAppActivity().dao.realm
                .where(Shipping::class.java)
                .equalTo("id", it)
                .equalTo("active", true)
                .findFirst()
        }
        if (shipping != null) {
            // If the cart results are not ready yet, the tap does nothing and shows no message.
            if (cartItemsResults?.isValid() == true && cartItemsResults?.isLoaded() == true) {
                // A delivery goes to a separate checkout step keyed by the id; a pickup continues
                // directly with eight empty string arguments after the id.
                if (shipping.isDelivery()) {
                    // The non-null assertion holds here because shipping can only be non-null when
                    // selectedShippingId was non-null.
                    CheckoutService.openDeliveryCheckout(getAppActivity(), selectedShippingId!!)
                } else {
                    CheckoutService.continueCheckout(getAppActivity(), selectedShippingId!!, "", "", "", "", "", "", "", "")
                }
            }
        } else {
            // Runs when nothing is chosen or the chosen mode is no longer active: a cancelable
            // dialog asks for a choice and the button shakes for 500 ms.
            com.afollestad.materialdialogs.MaterialDialog.Builder(getAppActivity())
                .title(getAppActivity().getString(R.string.field_required))
                .content(getAppActivity().getString(R.string.choose_delivery_mode))
                .positiveText(resources.getString(android.R.string.ok))
                .cancelable(true).show()
            YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(requireView().findViewById<android.widget.Button>(ViewIds.buttonCommand))
        }
    }

    /**
     * Proveedores de datos
     */

    // LOGICA MVC-------------------------------------------------------------------------------------

    private fun onUsersChanged(results: RealmResults<AddressRecord>, changeSet: OrderedCollectionChangeSet?) {
        // Exactly one address record lets the flow go on, while zero or several send the user back
        // one screen, so the cart is never queried in those cases. This runs again on each address
        // change and restarts the cart query each time.
        if (results.size == 1) {
            observeCartItems()
        } else {
            getAppActivity().supportFragmentManager.popBackStack()
        }
    }

    private fun observeUsers() {
        // Dropping the cart listener here means no cart callback renders until the new address
        // result arrives and starts the cart query again.
        cartItemsResults?.removeAllChangeListeners()
        usersResults?.removeAllChangeListeners()
        usersResults = getAppActivity().dao.addressDao
            .query()
            .findAllAsync()
        // Fires first when the async query completes, then again on each change to the address
        // set.
        usersResults?.addChangeListener { t: RealmResults<AddressRecord>?, changeSet: OrderedCollectionChangeSet? ->
            onUsersChanged(t!!, changeSet)
        }
    }

    private fun onShippingsChanged(t: RealmResults<Shipping>, changeSet: OrderedCollectionChangeSet?) {
        // Without a ready cart this event is dropped; onCartItemsChanged renders later with these
        // results.
        if (cartItemsResults?.isLoaded() == true && cartItemsResults?.isValid() == true) {
            val cartItemsFiltered = RealmQueries.toList(cartItemsResults!!)
            renderShippings(cartItemsFiltered, t)
        }
    }

    private fun observeShippings() {
        shippingsResults?.removeAllChangeListeners()
        // Only active modes are listed, and onCommandClick applies the same filter again.
        shippingsResults = getAppActivity().dao.realm
            .where(Shipping::class.java)
            .equalTo("active", true)
            .findAllAsync()

        shippingsResults?.addChangeListener { t: RealmResults<Shipping>?, changeSet: OrderedCollectionChangeSet? ->
            onShippingsChanged(t!!, changeSet)
        }
    }

    private fun onCartItemsChanged(t: RealmResults<CartItem>, changeSet: OrderedCollectionChangeSet?) {
        // This list feeds both the totals and every row built below.
        val cartItemsFiltered = RealmQueries.toList(t)
        // An empty cart hides the command button and leaves the screen; the render below still
        // runs if the shippings are ready.
        if (cartItemsFiltered.isEmpty()) {
            requireView().findViewById<android.widget.Button>(ViewIds.buttonCommand).visibility = android.view.View.GONE
            getAppActivity().supportFragmentManager.popBackStack()
        } else if (!getAppActivity().appPreferences.paymentsCatalogMode) {
            requireView().findViewById<android.widget.Button>(ViewIds.buttonCommand).visibility = android.view.View.VISIBLE
        }
        // The render waits for shippings; if they arrive later, onShippingsChanged draws instead.
        if (shippingsResults?.isLoaded() == true && shippingsResults?.isValid() == true) {
            renderShippings(cartItemsFiltered, shippingsResults!!)
        }
    }

    private fun observeCartItems() {
        cartItemsResults?.removeAllChangeListeners()
        // The new results replace any earlier query, and its listener was removed just above, so
        // only one cart listener is attached at a time.
        cartItemsResults = getAppActivity().dao.getCartItemDao().getActiveAndAllowed()
            .findAllAsync()
        cartItemsResults?.addChangeListener { t: RealmResults<CartItem>?, changeSet: OrderedCollectionChangeSet? ->
            onCartItemsChanged(t!!, changeSet)
        }
    }


    private fun renderShippings(cartItemsFiltered: List<CartItem>, shippings: List<Shipping>) {
        val layoutInflater = getAppActivity().layoutInflater
        // Sum of the items without shipping, compared in each row with that mode's freeAbove
        // threshold.
        val cartItemsTotal = CartManager.sumCartItems(cartItemsFiltered).toDouble()
        val filteredShippings_delivery = shippings.filter {
            it.isDelivery()
        }
        val filteredShippings_pickup = shippings.filter {
            it.isDelivery() == false
        }

        // Every redraw clears the selection and rebuilds the rows without check marks. A Realm
        // change to the cart or to the shippings therefore discards an earlier tap, unless one
        // mode is selected automatically below.
        selectedShippingId = null
        selectedLayout = null
        // Counts the modes of both kinds together. One delivery and no pickups gives 1, so that
        // row is selected automatically; one delivery and one pickup gives 2, so the user must
        // tap.
        val singleShippingChecked = shippings.size == 1

        // Deliveries
        if (filteredShippings_delivery.isNotEmpty()) {

            val linearLayoutRoot = requireView().findViewById<android.widget.LinearLayout>(ViewIds.linearLayoutDeliveryMode)
            // Cleared first because this runs on every cart or shipping change; without it, rows
            // would pile up.
            linearLayoutRoot.removeAllViews()
            // One separator goes on top and one after each row, so n modes give n+1 separators.
            linearLayoutRoot.addView(
                layoutInflater.inflate(
                    R.layout.line_separator_px,
                    linearLayoutRoot,
                    false
                )
            )
            linearLayoutRoot.visibility = android.view.View.VISIBLE
            filteredShippings_delivery.forEach { shipping ->
                addShippingRow(
                    cartItemsFiltered,
                    layoutInflater,
                    linearLayoutRoot,
                    shipping,
                    singleShippingChecked,
                    cartItemsTotal
                )
                linearLayoutRoot.addView(
                    layoutInflater.inflate(
                        R.layout.line_separator_px,
                        linearLayoutRoot,
                        false
                    )
                )
            }

        } else {
            // A group with no modes hides its whole section.
            requireView().findViewById<android.widget.LinearLayout>(ViewIds.linearLayoutDeliveryMode).visibility = android.view.View.GONE
        }

        // Pickups
        if (filteredShippings_pickup.isNotEmpty()) {

            // Pickups follow the same steps in their own section.
            val linearLayoutRoot = requireView().findViewById<android.widget.LinearLayout>(ViewIds.linearLayoutPointsOfRemoval)
            linearLayoutRoot.removeAllViews()
            linearLayoutRoot.visibility = android.view.View.VISIBLE
            linearLayoutRoot.addView(
                layoutInflater.inflate(
                    R.layout.line_separator_px,
                    linearLayoutRoot,
                    false
                )
            )

            filteredShippings_pickup.forEach { shipping ->
                addShippingRow(
                    cartItemsFiltered,
                    layoutInflater,
                    linearLayoutRoot,
                    shipping,
                    singleShippingChecked,
                    cartItemsTotal
                )
                linearLayoutRoot.addView(
                    layoutInflater.inflate(
                        R.layout.line_separator_px,
                        linearLayoutRoot,
                        false
                    )
                )
            }

        } else {
            requireView().findViewById<android.widget.LinearLayout>(ViewIds.linearLayoutPointsOfRemoval).visibility = android.view.View.GONE
        }
    }

    fun addShippingRow(
        cartItemsFiltered: List<CartItem>,
        inflater: android.view.LayoutInflater,
        linearLayoutRoot: android.widget.LinearLayout,
        shipping: Shipping,
        singleShippingChecked: Boolean,
        cartItemsTotal: Double
    ) {
        // Inflated against the section to get its layout params, but only attached at the end of
        // this method.
        val newRow = inflater.inflate(R.layout.holder_shipping, linearLayoutRoot, false) as android.widget.LinearLayout
        val textViewShippingLabel = newRow.findViewById<android.widget.TextView>(R.id.textViewShippingLabel)
        val textViewShippingAddress = newRow.findViewById<android.widget.TextView>(R.id.textViewShippingAddress)
        val textViewShippingCost = newRow.findViewById<android.widget.TextView>(R.id.textViewShippingCost)
        val textViewShippingInstructions = newRow.findViewById<android.widget.TextView>(R.id.textViewShippingInstructions)
        textViewShippingLabel.text = shipping.getLabel()


        // An address marked hidden collapses the address view; otherwise TextViewUtils sets the
        // text.
        if (shipping.isAddressHidden() == false) {
            TextViewUtils.setText(textViewShippingAddress, shipping.getAddress())
        } else {
            textViewShippingAddress.visibility = android.view.View.GONE
        }

        // A null cost or one of exactly zero shows the free label. Example: with cost 5.0 and
        // freeAbove 50.0, a 60.0 cart shows the free label and a 40.0 cart shows 5.0 formatted in
        // textColor.
        if (shipping.getCost() == null || shipping.getCost() == 0.0f) {
            textViewShippingCost.text = getAppActivity().getString(R.string.free_pluszero)
        } else {
            // A null freeAbove means the mode has no threshold.
            if (shipping.freeAbove != null && cartItemsTotal >= shipping.freeAbove!!) {
                textViewShippingCost.text = getAppActivity().getString(R.string.free_pluszero)
            } else {
                textViewShippingCost.text = PriceFormatter.formatPrice(getAppActivity(), shipping.getCost()!!.toDouble(), true, false, false)
                textViewShippingCost.setTextColor(textColor)
            }
        }

        TextViewUtils.setText(textViewShippingInstructions, shipping.getInstructions())

        // With a single mode, the row is preselected: its check is shown, the total is printed,
        // and it gets no click listener.
        if (singleShippingChecked) {
            selectedLayout = newRow
            selectedShippingId = shipping.getId()
            newRow.findViewById<android.view.View>(R.id.imageViewShippingDone).visibility = android.view.View.VISIBLE
            showTotal(cartItemsFiltered, shipping)
        } else {
            // Otherwise tapping the row selects it; the captured shipping is checked for validity
            // at tap time.
            newRow.setOnClickListener {
                onShippingSelected(shipping, it)
            }
        }


        linearLayoutRoot.addView(newRow)
    }

    private fun onShippingSelected(shipping: Shipping, row: android.view.View) {
        // Taps are ignored while the cart results are not ready, and also when the captured
        // shipping is no longer valid in Realm.
        if (cartItemsResults?.isLoaded() == true && cartItemsResults?.isValid() == true) {
            val cartItemsFiltered = RealmQueries.toList(cartItemsResults!!)
            if (shipping.isValid()) {
                // Hides only the previous row's check; tapping the same row again just refreshes
                // the total.
                if (selectedLayout != null && selectedLayout != row) {
                    selectedLayout?.findViewById<android.view.View>(R.id.imageViewShippingDone)?.visibility = android.view.View.GONE
                }
                selectedLayout = row as android.widget.LinearLayout
                selectedShippingId = shipping.getId()
                row.findViewById<android.view.View>(R.id.imageViewShippingDone).visibility = android.view.View.VISIBLE
                showTotal(cartItemsFiltered, shipping)
            }
        }
    }

    private fun showTotal(cartItemsFiltered: List<CartItem>, shipping: Shipping) {
        // Total of the items plus the chosen shipping as computed by CartManager, formatted with
        // the same flags as the row costs.
        val totalString = PriceFormatter.formatPrice(
            getAppActivity(),
            CartManager.getTotalWithShipping(cartItemsFiltered, shipping).toDouble(),
            true, false, false
        )
        requireView().findViewById<TextView>(ViewIds.textViewTotal).text = totalString
    }

    companion object {
        /**
         * A fixed tag exposed through getTag in the companion, so callers need no instance.
         */
        private val TAG = "ShippingsFrag"
        fun getTag(): String {
            return TAG
        }
    }
}
