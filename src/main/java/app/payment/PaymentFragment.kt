/*
 * Shows the payment step of checkout: it takes a shipping id and a delivery address through its
 * arguments, watches the stored address records, the active and allowed cart items and the chosen
 * shipping record in Realm, and lets the user pick removal payment or in-app payment where the
 * shipping allows it. Observers start in onResume and are removed in onPause. The address listener
 * starts the cart listener, and each of them pops the back stack when its data no longer fits,
 * while the shipping listener rebuilds the payment choices. paymentMode is the shared state that
 * sets the total shown, the button label and whether the order is sent as paid. Submitting builds
 * a JSON list of cart lines, sends it with the address through AppApi.placeOrder and turns the
 * response status into a dialog, a thank-you dialog or an opened payment URL.
 */
package app.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.api.AppApi
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import queries.RealmQueries
import app.helpers.ButtonStyler
import app.helpers.CartManager
import helpers.ClientInfo
import app.helpers.PriceFormatter
import io.realm.RealmObjectChangeListener
import io.realm.RealmResults
import java.util.Locale
import logging.Logger
import model.AddressRecord
import models.CartItem
import models.Shipping
import org.json.JSONArray
import org.json.JSONObject
import services.CheckoutService
import theme.ThemeColors
import app.res.ViewIds
import utils.ActivityUtils
import utils.DimensionUtils
import utils.TextViewUtils

/**
 * Must be hosted by an AppActivity: onCreate casts its host to that type, so any other host throws
 * ClassCastException there.
 */
class PaymentFragment : Fragment() {
    /**
     * NO_PAYMENT means no choice has been made yet, and submitOrder refuses to send an order in
     * that state. Only PAYMENT_APP makes has_payment true; PAYMENT_REMOVAL sends the order with
     * has_payment false.
     */
    enum class PaymentMode {
        NO_PAYMENT,
        PAYMENT_REMOVAL,
        PAYMENT_APP
    }

    /**
     * Live async query of the address records, kept so that its listener can be removed in onPause
     * and before each new subscription.
     */
    private var userResults: RealmResults<AddressRecord>? = null
    /**
     * Kept for the same reason as userResults; it is only filled once the address listener has
     * seen exactly one record.
     */
    private var cartItemsResults : RealmResults<CartItem>? = null
    /**
     * Reset to NO_PAYMENT in onViewCreated and at the start of bindShipping, so a choice never
     * carries over to a newly bound shipping.
     */
    private var paymentMode = PaymentMode.NO_PAYMENT
    /**
     * Holds only the text restored from the bundle, which onViewCreated puts into the notes field;
     * submitOrder reads the live text from the EditText instead.
     */
    private var notes = ""
    /**
     * Managed Shipping from findFirstAsync, kept only to detach its listener; updateTotalPrice and
     * submitOrder run their own synchronous queries.
     */
    private var shipping : Shipping? = null
    /**
     * Stays 0 unless onCreate finds a bundle; getLong also returns 0 when the key is missing.
     */
    private var shippingId = 0L
    /**
     * Assigned in onCreate only when a bundle exists, each falling back to "" when its key is
     * absent; written back in onSaveInstanceState and passed unchanged to placeOrder.
     */
    private lateinit var street: String
    private lateinit var street2: String
    private lateinit var zipCode: String
    private lateinit var locality: String
    private lateinit var country: String
    private lateinit var phoneNumber: String
    private lateinit var lastName: String
    private lateinit var firstName: String
    /**
     * Accent colour from the app preferences, read once in onCreate and applied to the fee text
     * only when a fee is charged.
     */
    private var textColor = 0

    /**
     * Host cast once in onCreate; it supplies the dao, preferences, strings and fragment manager
     * to every other method, so none of them can run before onCreate.
     */
    lateinit var activity : AppActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        textColor = ThemeColors.accentColor(activity.appPreferences)

        // Saved state takes priority over arguments, so after recreation the values written by
        // onSaveInstanceState replace those from newInstance, including typed notes. Arguments
        // never carry notes, so a first start gives "".
        val currentState = savedInstanceState ?: arguments

        if (currentState != null) {
            shippingId = currentState.getLong(BUNDLE_SHIPPING_ID)
            street = currentState.getString(BUNDLE_STREET, "")
            street2 = currentState.getString(BUNDLE_STREET2, "")
            zipCode = currentState.getString(BUNDLE_POSTAL_CODE, "")
            locality = currentState.getString(BUNDLE_LOCALITY, "")
            country = currentState.getString(BUNDLE_COUNTRY, "")
            phoneNumber = currentState.getString(BUNDLE_PHONE_NUMBER, "")
            lastName = currentState.getString(BUNDLE_LAST_NAME, "")
            firstName = currentState.getString(BUNDLE_FIRST_NAME, "")
            notes = currentState.getString(BUNDLE_NOTES, "")
        }
    }

    /**
     * Only inflates the layout without attaching it; the views are wired up in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    /**
     * Runs its own synchronous queries for the active shipping with shippingId and for the active,
     * allowed cart items each time, then shows the grand total for the current paymentMode or
     * hides the label. It is called after every change of paymentMode and on every cart change.
     */
    fun updateTotalPrice(){
        val shipping : Shipping? = activity.dao.realm.where(Shipping::class.java).equalTo("active", true).equalTo("id", shippingId).findFirst()
        val cartItems = activity.dao.getCartItemDao().getActiveAndAllowed().findAll()
        val unmanagedCartItems = RealmQueries.toList(cartItems)

        // Both a shipping and at least one cart item are needed. If the shipping is deactivated or
        // the cart empties, the label becomes INVISIBLE, which keeps its space in the layout.
        if(shipping != null && !unmanagedCartItems.isEmpty()) {
            requireView().findViewById<TextView>(ViewIds.textViewTotalPrice).visibility = View.VISIBLE
            // has_payment is true only for in-app payment, and getGrandTotal receives it as such.
            val has_payment = paymentMode == PaymentMode.PAYMENT_APP
            val total_price = CartManager.getGrandTotal(unmanagedCartItems, shipping, has_payment)
            requireView().findViewById<TextView>(ViewIds.textViewTotalPrice).text = PriceFormatter.formatPrice(activity, total_price.toDouble(), true, false, false)
        }
        else{
            requireView().findViewById<TextView>(ViewIds.textViewTotalPrice).visibility = View.INVISIBLE
        }
    }

    /**
     * Writes the same keys onCreate reads, so a recreated fragment restores the same shipping id
     * and address.
     */
    override fun onSaveInstanceState(outBundle: Bundle) {
        super.onSaveInstanceState(outBundle)

        outBundle.putLong(BUNDLE_SHIPPING_ID, shippingId)
        outBundle.putString(BUNDLE_STREET, street)
        outBundle.putString(BUNDLE_STREET2, street2)
        outBundle.putString(BUNDLE_POSTAL_CODE, zipCode)
        outBundle.putString(BUNDLE_LOCALITY, locality)
        outBundle.putString(BUNDLE_COUNTRY, country)
        outBundle.putString(BUNDLE_PHONE_NUMBER, phoneNumber)
        outBundle.putString(BUNDLE_LAST_NAME, lastName)
        outBundle.putString(BUNDLE_FIRST_NAME, firstName)

        // Looked up through getCachedView, which returns null once the view is gone, so a save
        // after onDestroyView stores "" for the notes rather than throwing.
        val edNotes = getCachedView(ViewIds.editTextNotes) as EditText?
        val notes = edNotes?.text?.toString() ?: ""
        outBundle.putString(BUNDLE_NOTES, notes)
    }

    /**
     * Starts the chain of address results, then onUsersChanged, then observeCartItems. The cart
     * listener is removed first so that no cart listener runs while the new address query is
     * pending; it is added again only when the address listener fires with one record.
     */
    private fun observeUsers() {
        // Unsubscribe listeners to cart items results since there is one layer of dependency
        cartItemsResults?.removeAllChangeListeners()

        // unsubscribe if necessary
        userResults?.removeAllChangeListeners()
        // findAllAsync returns at once. The listener fires when the query completes and again on
        // every later change to the address records.
        val results = activity.dao.addressDao.query().findAllAsync()
        results.addChangeListener { users, _ -> onUsersChanged(users) }
        userResults = results
    }

    /**
     * Exactly one address record is required; zero or several records leave the screen through
     * popBackStack. Each firing with one record subscribes the cart observer again.
     */
    private fun onUsersChanged(users: RealmResults<AddressRecord>){
        if (users.size == 1)
            observeCartItems()
        else
            activity.supportFragmentManager.popBackStack()
    }

    /**
     * Replaces any earlier cart listener, so repeated address changes never stack up listeners on
     * old results.
     */
    private fun observeCartItems() {
        // unsubscribe if necessary
        cartItemsResults?.removeAllChangeListeners()
        val cartItems = activity.dao.getCartItemDao().getActiveAndAllowed().findAllAsync()
        cartItems.addChangeListener { data, _ -> onCartItemsChanged(data) }
        cartItemsResults = cartItems
    }

    /**
     * An empty cart leaves the screen; otherwise only the total is refreshed, and the payment
     * section built by bindShipping is left as it is.
     */
    private fun onCartItemsChanged(data: RealmResults<CartItem>){
        val cartItems = RealmQueries.toList(data)
        if (cartItems.isEmpty())
            activity.supportFragmentManager.popBackStack()
        else{
            updateTotalPrice()
        }
    }

    /**
     * Same filters as the query in updateTotalPrice. findFirstAsync returns an object at once that
     * becomes valid once loaded; the listener fires then and on each later change.
     */
    private fun observeShipping(){
        // unsubscribe if necessary
        shipping?.removeAllChangeListeners()

        val results = activity.dao.realm.where(Shipping::class.java).equalTo("active", true).equalTo("id", shippingId).findFirstAsync()
        results.addChangeListener(RealmObjectChangeListener<Shipping> { data, _ -> onShippingChanged(data) })
        shipping = results
    }

    private fun onShippingChanged(data: Shipping){
        // isValid is false when no active shipping with this id exists or the record was deleted.
        // It is checked before active because Realm throws when fields of an invalid object are
        // read.
        if (!data.isValid || !data.active)
            activity.supportFragmentManager.popBackStack()
        else{
            bindShipping(data)
        }
    }

    /**
     * Rebuilds the payment section from scratch: it clears the choice and both selection marks,
     * then shows each option the shipping allows. If only one option is enabled, it is chosen at
     * once with no click listener; if both are, neither is chosen and each row gets a listener. If
     * neither is, both rows are hidden and paymentMode stays NO_PAYMENT, so submitOrder keeps
     * asking for a choice.
     */
    private fun bindShipping(data: Shipping){
        val button = requireView().findViewById<Button>(ViewIds.buttonCommand)
        button.text = activity.getString(R.string.command)

        paymentMode = PaymentMode.NO_PAYMENT
        updateTotalPrice()

        requireView().findViewById<ImageView>(ViewIds.imageViewPaymentAppSelected).visibility = View.GONE
        requireView().findViewById<ImageView>(ViewIds.imageViewPaymentRemovalSelected).visibility = View.GONE
        if (data.removalPaymentEnabled){
            requireView().findViewById<LinearLayout>(ViewIds.layoutPaymentRemoval).visibility = View.VISIBLE

            if(!data.appPaymentEnabled){
                paymentMode = PaymentMode.PAYMENT_REMOVAL
                updateTotalPrice()
                button.text = activity.getString(R.string.command)
                requireView().findViewById<ImageView>(ViewIds.imageViewPaymentAppSelected).visibility = View.GONE
                requireView().findViewById<ImageView>(ViewIds.imageViewPaymentRemovalSelected).visibility = View.VISIBLE
            }
            else
                requireView().findViewById<LinearLayout>(ViewIds.layoutPaymentRemoval).setOnClickListener { view ->  onPaymentRemovalClick(view) }
        }
        else
            requireView().findViewById<LinearLayout>(ViewIds.layoutPaymentRemoval).visibility = View.GONE

        if (data.appPaymentEnabled){
            requireView().findViewById<LinearLayout>(ViewIds.layoutPaymentApp).visibility = View.VISIBLE
            // Fee label: a null or zero cost shows "free". Otherwise the cart sum is compared with
            // freeAbove using >=. With a cost of 5 and freeAbove 50, a sum of 60 or exactly 50
            // shows "free", and 40 shows the formatted 5 in the accent colour.
            val shippingPrice = data.getCost()
            val shippingFreePrice = data.freeAbove
            if (shippingPrice == null || shippingPrice == 0f)
                requireView().findViewById<TextView>(ViewIds.textViewPaymentFee).text = activity.getString(R.string.free)
            else {
                // Synchronous query at bind time; the label is computed only here.
                val cartItems = activity.dao.getCartItemDao().getActiveAndAllowed().findAll()
                val unmanagedCartItems = RealmQueries.toList(cartItems)
                val totalPriceExcludingFees = CartManager.sumCartItems(unmanagedCartItems)
                if (shippingFreePrice != null && totalPriceExcludingFees >= shippingFreePrice)
                    requireView().findViewById<TextView>(ViewIds.textViewPaymentFee).text = activity.getString(R.string.free)
                else{
                    requireView().findViewById<TextView>(ViewIds.textViewPaymentFee).text = PriceFormatter.formatPrice(activity, shippingPrice.toDouble(), true, true, false)
                    requireView().findViewById<TextView>(ViewIds.textViewPaymentFee).setTextColor(textColor)
                }
            }

            if(!data.removalPaymentEnabled){
                paymentMode = PaymentMode.PAYMENT_APP
                updateTotalPrice()
                requireView().findViewById<Button>(ViewIds.buttonCommand).text = activity.getString(R.string.pay)
                requireView().findViewById<ImageView>(ViewIds.imageViewPaymentAppSelected).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(ViewIds.imageViewPaymentRemovalSelected).visibility = View.GONE
            }
            else
                requireView().findViewById<LinearLayout>(ViewIds.layoutPaymentApp).setOnClickListener { view ->  onPaymentAppClick(view) }
        }
        else
            requireView().findViewById<LinearLayout>(ViewIds.layoutPaymentApp).visibility = View.GONE

        var tvWebDescription = requireView().findViewById<TextView>(ViewIds.textViewRemarqueLabel)
        TextViewUtils.setText(tvWebDescription, data.remark)
    }

    /**
     * Attached only when both options are enabled. It selects removal, recomputes the total for
     * that mode, sets the "command" label and moves the selection mark.
     */
    private fun onPaymentRemovalClick(view: View){
        paymentMode = PaymentMode.PAYMENT_REMOVAL
        updateTotalPrice()
        requireView().findViewById<Button>(ViewIds.buttonCommand).text = activity.getString(R.string.command)
        requireView().findViewById<ImageView>(ViewIds.imageViewPaymentAppSelected).visibility = View.GONE
        requireView().findViewById<ImageView>(ViewIds.imageViewPaymentRemovalSelected).visibility = View.VISIBLE
    }

    /**
     * Mirror of onPaymentRemovalClick for in-app payment; the button label becomes "pay".
     */
    private fun onPaymentAppClick(view: View){
        paymentMode = PaymentMode.PAYMENT_APP
        updateTotalPrice()
        requireView().findViewById<Button>(ViewIds.buttonCommand).text = activity.getString(R.string.pay)
        requireView().findViewById<ImageView>(ViewIds.imageViewPaymentAppSelected).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(ViewIds.imageViewPaymentRemovalSelected).visibility = View.GONE
    }

    /**
     * Listeners exist only between onResume and onPause. Each resume runs the whole chain again
     * and binds the shipping anew once its query loads, which resets the payment choice to its
     * default.
     */
    override fun onResume() {
        super.onResume()
        // Set the title
        (activity.findCachedView(ViewIds.textViewTitle) as TextView).text = activity.getString(R.string.payment)
        observeUsers()
        observeShipping()
    }

    /**
     * Every listener is detached before super.onPause, so no Realm callback touches the view while
     * the fragment is paused.
     */
    override fun onPause() {
        // unsubscribe listeners
        userResults?.removeAllChangeListeners()
        cartItemsResults?.removeAllChangeListeners()
        shipping?.removeAllChangeListeners()
        super.onPause()

        ActivityUtils.hideKeyboard(activity)
    }

    /**
     * Runs after onCreate, so notes already holds any restored text when it is put into the field
     * here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        paymentMode = PaymentMode.NO_PAYMENT

        ButtonStyler.applyBackground(requireView().findViewById<Button>(ViewIds.buttonCommand), ContextCompat.getColor(activity, R.color.action_button_green), false, ButtonStyler.buildCornerRadii(true, true, DimensionUtils.dpToPx(activity, 5f).toFloat()), DimensionUtils.dpToPx(activity, 1f))

        val edNotes = requireView().findViewById<EditText>(ViewIds.editTextNotes)
        edNotes.setText(notes)

        requireView().findViewById<Button>(ViewIds.buttonCommand).setOnClickListener { view -> submitOrder(view) }
    }

    /**
     * The button is disabled first so that a second tap cannot send a second order. Each path that
     * ends without a request enables it again, and the request path enables it in the response
     * callback.
     */
    private fun submitOrder(view: View) {
        requireView().findViewById<Button>(ViewIds.buttonCommand).isEnabled = false

        // With no mode chosen, a dialog explains the choice and the button shakes for 500 ms
        // before it is enabled again.
        if (paymentMode != PaymentMode.PAYMENT_APP && paymentMode != PaymentMode.PAYMENT_REMOVAL) {
            MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.choose_payment_mode_title))
                .content(activity.getString(R.string.choose_payment_mode))
                .positiveText(resources.getString(android.R.string.ok))
                .cancelable(true)
                .show()

            YoYo.with(Techniques.Shake)
                .duration(500)
                .playOn(requireView().findViewById<Button>(ViewIds.buttonCommand))

            requireView().findViewById<Button>(ViewIds.buttonCommand).isEnabled = true
        } else {
            // The app's id
            val appId = activity.appPreferences.id
            // Whitespace-only notes count as empty in the notesRequired check below.
            val customer_notes = requireView().findViewById<EditText>(ViewIds.editTextNotes).text.toString()
            val has_payment = paymentMode == PaymentMode.PAYMENT_APP

            // Shipping, cart and address are read again at submit time rather than taken from the
            // listeners; these filters pick the same record as the query in updateTotalPrice.
            val shipping: Shipping? = activity.dao.realm.where(Shipping::class.java).equalTo("id", shippingId).equalTo("active", true).findFirst()
            val cartItems = activity.dao.getCartItemDao().getActiveAndAllowed().findAll()
            val unmanagedCartItems = RealmQueries.toList(cartItems)
            // The user id is the first address record's id as text; it is null when there is no
            // record, and then the final else enables the button again without a message.
            val address: AddressRecord? = activity.dao.addressDao.query().findFirst()
            val userId = address?.id?.toString()

            if (shipping != null && !unmanagedCartItems.isEmpty() && userId != null) {
                if (shipping.notesRequired && customer_notes.isBlank()) {
                    MaterialDialog.Builder(activity)
                        .title(activity.getString(R.string.field_required))
                        .content(activity.getString(R.string.complete_further_information))
                        .positiveText(resources.getString(android.R.string.ok))
                        .cancelable(true)
                        .show()
                    requireView().findViewById<Button>(ViewIds.buttonCommand).isEnabled = true
                } else {
                    // Indeterminate and not cancelable; it blocks the screen until the response
                    // callback dismisses it.
                    val dialog =
                        MaterialDialog.Builder(activity).progress(true, 100).title(activity.getString(R.string.pending_order)).content(activity.getString(R.string.pleas_wait))
                            .cancelable(false).show()

                    // gross_total is the plain cart sum and total_price the grand total for the
                    // chosen shipping and mode; both are sent as their toString text.
                    val gross_total = CartManager.sumCartItems(unmanagedCartItems)
                    val total_price = CartManager.getGrandTotal(unmanagedCartItems, shipping, has_payment)

                    // One JSON object per cart line with id, name, quantity, ref, type and unit
                    // price, plus an optional "variations" object.
                    val jsonArray = JSONArray()
                    for (cartItem in unmanagedCartItems) {
                        val jsonObject = JSONObject()

                        val item = cartItem.product!!
                        jsonObject.put("id", item.id)
                        jsonObject.put("name", item.name)
                        jsonObject.put("quantity", cartItem.quantity)
                        jsonObject.put("ref", item.reference())
                        jsonObject.put("type", item.type)
                        jsonObject.put("price", CartManager.getItemUnitPrice(cartItem))

                        val jsonVariations = JSONObject()
                        for (cartOption in cartItem.options) {
                            val optionItem = cartOption.optionValue!!
                            val optionValue = cartOption.optionValue!!
                            val value = optionValue.translation!!

                            val variations = optionItem.variations!!
                            // The category label comes from the first entry of the option value's
                            // variations; an option without one is left out, as in the basket.
                            val variation = variations.firstOrNull() ?: continue
                            val optionCategory = variation.translation!!

                            // Keys take the form "category: value" and map to the option's price,
                            // for example {"Size: Large": 1.5}. Two options with the same key keep
                            // only the later price, since put replaces an existing key.
                            jsonVariations.put(optionCategory.name + ": " + value.name, optionItem.price)
                        }
                        // "variations" is added only when at least one option produced an entry.
                        if (jsonVariations.length() > 0) {
                            jsonObject.put("variations", jsonVariations)
                        }
                        jsonArray.put(jsonObject)
                    }
                    // Pretty-printed with an indent of 2 for the log only; the request gets the
                    // compact jsonArray.toString().
                    Logger.tag(TAG).log(jsonArray.toString(2))

                    // Arguments are positional and must follow placeOrder's parameter order. The
                    // language is the device locale's language code, for example "fr".
                    AppApi.placeOrder(
                        appId.toString(),
                        Locale.getDefault().language,
                        userId,
                        has_payment,
                        shippingId.toString(),
                        jsonArray.toString(),
                        customer_notes,
                        gross_total.toString(),
                        total_price.toString(),
                        street,
                        street2,
                        zipCode,
                        locality,
                        country,
                        firstName,
                        lastName,
                        phoneNumber,
                        ClientInfo.get())
                        .responseString { req: Request, res: Response, result: Result<String, FuelError> ->
                            // re-enable payment button
                            (getCachedView(ViewIds.buttonCommand) as Button?)?.isEnabled = true
                            // Runs before any status check, so the progress dialog closes whatever
                            // the outcome.
                            dialog.dismiss()

                            // A Fuel Result holds either the body or a FuelError, so one of the
                            // two is null.
                            val (data, error) = result

                            // Any transport error, or a missing body, gives the connection dialog
                            // without looking at a status.
                            if (error != null || data == null) {
                                MaterialDialog.Builder(activity)
                                    .content(R.string.unavailable_internet)
                                    .iconRes(R.drawable.ic_error_outline_black_24dp)
                                    .positiveText(android.R.string.ok).show()
                            } else {
                                Logger.tag(TAG).info(data)

                                // The two modes parse different shapes: in-app payment reads
                                // "status" and "links" at the top level, while removal reads
                                // "status" inside a "response" object.
                                val status: String?
                                val link: String?
                                if (has_payment) {
                                    val rs = JSONObject(data)
                                    // An empty object leaves status null, so nothing is shown; the
                                    // button is already enabled again by then.
                                    if (rs.length() == 0) {
                                        status = null
                                        link = null
                                    } else {
                                        status = rs.optString("status")

                                        // optString yields "" rather than null when "paymentUrl"
                                        // is missing, so link is null only for an absent or empty
                                        // "links" object.
                                        val links = rs.optJSONObject("links")

                                        // An absent or empty "links" object gives a null link, and
                                        // a "links" object without "paymentUrl" gives "".
                                        link = if (links == null || links.length() == 0) null else links.optString("paymentUrl")
                                    }
                                } else {
                                    val response = JSONObject(data)
                                    // getJSONObject throws JSONException when "response" is
                                    // missing, unlike the opt calls above.
                                    val rs = response.getJSONObject("response")
                                    if (rs.length() <= 0) {
                                        status = null
                                    } else {
                                        status = rs.optString("status")
                                    }
                                    // Removal payment never carries a payment link.
                                    link = null
                                }

                                // optString returns "" when "status" is missing, so that case
                                // falls into the else branch and shows the unknown-error dialog,
                                // while an empty object gives null and shows nothing.
                                when (status) {
                                    // Without a status nothing is shown
                                    null -> {}

                                    "missing_parameters" ->
                                        MaterialDialog.Builder(activity)
                                            .content(R.string.fields_missing)
                                            .iconRes(R.drawable.ic_error_outline_black_24dp)
                                            .positiveText(android.R.string.ok).show()

                                    "ok" -> CartManager.showOrderThanksDialog(activity)

                                    "open" ->
                                        if (link != null)
                                            // Reachable with a link only in the in-app path,
                                            // because the removal path always sets link to null
                                            // and therefore only logs the error for "open".
                                            CheckoutService.openUrl(activity, link, activity.getString(R.string.payment), false, false, true)
                                        else
                                            Logger.tag(TAG).error("Link is null in status 'open'")

                                    "failed" -> MaterialDialog.Builder(activity)
                                        .content(R.string.command_failed)
                                        .iconRes(R.drawable.ic_error_outline_black_24dp)
                                        .positiveText(android.R.string.ok).show()

                                    else -> MaterialDialog.Builder(activity)
                                        .content(R.string.error_unknown)
                                        .iconRes(R.drawable.ic_error_outline_black_24dp)
                                        .positiveText(android.R.string.ok).show()
                                }
                            }
                        }
                }
            } else {
                // Re-enable the button
                requireView().findViewById<Button>(ViewIds.buttonCommand).isEnabled = true
            }
        }
    }

    // Views looked up by id, cached until the view is destroyed
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The cache is cleared here so that views from a destroyed hierarchy are never returned after
     * the view is created again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Returns the cached view, or looks the id up in the current view and caches it when found.
     * When there is no view, it returns null and caches nothing.
     */
    fun getCachedView(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * The bundle keys are shared by newInstance, onCreate and onSaveInstanceState, so renaming one
     * breaks restoring that value.
     */
    companion object {
        private const val TAG = "PaymentFragment"
        private const val LOG_TAG = "PaymentFragment"

        private const val BUNDLE_SHIPPING_ID = "ShippingId"
        private const val BUNDLE_STREET = "street"
        private const val BUNDLE_STREET2 = "street2"
        private const val BUNDLE_POSTAL_CODE = "postalCode"
        private const val BUNDLE_LOCALITY = "locality"
        private const val BUNDLE_COUNTRY = "country"
        private const val BUNDLE_PHONE_NUMBER = "phoneNumber"
        private const val BUNDLE_LAST_NAME = "lastName"
        private const val BUNDLE_FIRST_NAME = "firstName"
        private const val BUNDLE_NOTES = "notes"

        /**
         * Builds the fragment with its shipping id and address as arguments; notes are not among
         * them, so a first start begins with an empty notes field.
         */
        fun newInstance(
            shippingId: Long,
            street: String,
            street2: String,
            postalCode: String,
            locality: String,
            country: String,
            phoneNumber: String,
            lastName: String,
            firstName: String
        ): PaymentFragment {
            val fragment = PaymentFragment()
            val args = Bundle()
            args.putLong(BUNDLE_SHIPPING_ID, shippingId)
            args.putString(BUNDLE_STREET, street)
            args.putString(BUNDLE_STREET2, street2)
            args.putString(BUNDLE_POSTAL_CODE, postalCode)
            args.putString(BUNDLE_LOCALITY, locality)
            args.putString(BUNDLE_COUNTRY, country)
            args.putString(BUNDLE_PHONE_NUMBER, phoneNumber)
            args.putString(BUNDLE_LAST_NAME, lastName)
            args.putString(BUNDLE_FIRST_NAME, firstName)
            fragment.arguments = args
            return fragment
        }

        /**
         * Both accessors return the same text, since TAG and LOG_TAG hold equal values.
         */
        fun getLogTag(): String = LOG_TAG
        fun getTag(): String = TAG
    }
}
