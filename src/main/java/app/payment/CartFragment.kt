/*
 * Shows the shopping basket and keeps its order button, login prompt, catalog-mode notice, total
 * and item list in step with Realm data. onStart registers async listeners on the app preference,
 * the address records and all Product rows, and starts a Timer that re-checks the order button on
 * the UI thread. onStop removes every listener and cancels that timer. The address listener is
 * what (re)starts the cart-item query, so the list and total only appear after the address results
 * first load. Button handlers route to CheckoutService screens, or ask for an email or a login
 * through MaterialDialog.
 */
package app.payment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import database.AddressSaver

import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R

import model.AddressRecord
import model.AppPreference
import models.CartItem
import model.Product

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import java.util.Timer
import java.util.TimerTask

import utils.DimensionUtils
import utils.EmailValidator

import com.afollestad.materialdialogs.MaterialDialog

import app.helpers.ButtonStyler
import app.helpers.CartManager
import app.helpers.PriceFormatter
import app.helpers.RealmHelper

import queries.RealmQueries

import theme.ThemeColors

import app.res.ViewIds

import services.CheckoutService

class CartFragment : Fragment() {

    /**
     * Set in onCreate and used by nearly every method afterwards; the cast there throws if the
     * host is not an AppActivity.
     */
    private lateinit var activity: AppActivity

    /**
     * The async Realm results are kept so that onStop and the observe methods can remove their
     * listeners before re-subscribing.
     */
    private var cartItems: RealmResults<CartItem>? = null
    private var salesHours: RealmResults<Product>? = null
    private var userResults: RealmResults<AddressRecord>? = null

    /**
     * A new Timer is built on every onStart, because a cancelled Timer cannot be scheduled again.
     */
    private var refreshTimer: Timer? = null
    private var refreshTask: TimerTask? = null

    /**
     * Computed in onCreate, before onViewCreated uses it as the orders-history button colour.
     */
    private var ordersButtonColor: Int = 0
    private var appPreference: AppPreference? = null

    companion object {

        /**
         * Milliseconds: the first refresh runs 5 s after onStart, then every 60 s.
         */
        private val timerDelay = 5000L
        private val timerPeriod = 60000L

        /**
         * A getter rather than an initializer, so it reads fragmentTag at call time even though
         * that field is declared below.
         */
        val TAG: String
            get() = fragmentTag
        private val logTag: String = "CartFragment"
        private val fragmentTag = "CartFragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.activity = getActivity() as AppActivity
        ordersButtonColor = ThemeColors.mainColor(this.activity.appPreferences)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The last two arguments ensure LayoutParams are inflated properly.
        return inflater.inflate(R.layout.fragment_basket, container, false)
    }

    /**
     * Can be called before the view exists, so the login TextView lookup doubles as a check that
     * the layout is inflated.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && view?.findViewById<TextView>(ViewIds.textViewLogin) != null) {
            this.updateCommandVisibility()
        }
    }

    /**
     * When logged in, the login prompt is hidden, and the order button is hidden in catalog mode
     * or otherwise shown only for a non-empty cart. When logged out, the prompt is shown and the
     * button hidden. It is called from the timer, the visibility hint and the preference and
     * Product listeners.
     */
    private fun updateCommandVisibility() {

        val isLoggedIn: Boolean = this.isLoggedIn()

        // The timer or a listener can fire after the view is gone; this return is what makes the
        // later view!! calls hold.
        if (view?.findViewById<TextView>(ViewIds.textViewLogin) == null) return

        if (isLoggedIn) {
            view!!.findViewById<TextView>(ViewIds.textViewLogin)?.visibility = View.GONE
            if (this.activity.appPreferences.paymentsCatalogMode) {
                view!!.findViewById<Button>(ViewIds.buttonCommand)?.visibility = View.GONE
            } else {
                val items = this.cartItems
                // While findAllAsync is still pending, isLoaded is false and the button keeps its
                // current visibility until a later call.
                if (items != null && items.isLoaded() && items.isValid()) {
                    if (RealmQueries.toList(items).isEmpty()) {
                        view!!.findViewById<Button>(ViewIds.buttonCommand)?.visibility = View.GONE
                    } else {
                        view!!.findViewById<Button>(ViewIds.buttonCommand)?.visibility = View.VISIBLE
                    }
                }
            }
        } else {
            // compoundDrawables is ordered left, top, right, bottom, so index 2 tints the
            // right-hand icon white; the ?. calls skip a missing drawable.
            view!!.findViewById<TextView>(ViewIds.textViewLogin)?.compoundDrawables?.get(2)?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP))
            view!!.findViewById<TextView>(ViewIds.textViewLogin)?.visibility = View.VISIBLE
            view!!.findViewById<Button>(ViewIds.buttonCommand)?.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()

        // Only a top-level basket owns the activity title; when nested in another fragment the
        // parent keeps it.
        if (parentFragment == null) {
            activity.findViewById<TextView>(ViewIds.textViewTitle).text = getString(R.string.cart)
        }

        // The address observer in turn starts the cart-item observer, so cart data follows
        // whichever address set is current.
        this.observeAppPreference()
        this.observeUsers()
        this.observeSalesHours()

        this.startRefreshTimer()
    }

    private fun startRefreshTimer() {

        refreshTask = object : TimerTask() {

            override fun run() {

                // TimerTask.run executes on the Timer's own thread, and view changes must be
                // posted to the main thread.
                activity.runOnUiThread {
                    updateCommandVisibility()
                }
            }
        }
        refreshTimer = Timer()
        // The first run comes after timerDelay, then repeats every timerPeriod (5000 ms, 65000 ms,
        // 125000 ms…).
        refreshTimer?.schedule(this.refreshTask, timerDelay, timerPeriod)
    }

    override fun onStop() {

        // Listeners are detached before super.onStop so no Realm callback touches the view while
        // the fragment is stopped.
        this.appPreference?.removeAllChangeListeners()
        this.userResults?.removeAllChangeListeners()
        this.cartItems?.removeAllChangeListeners()
        this.salesHours?.removeAllChangeListeners()

        refreshTimer?.cancel()
        // purge drops the cancelled task from the timer's queue.
        refreshTimer?.purge()

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val commandButton = view.findViewById<Button>(ViewIds.buttonCommand)
        val commandButtonColor = ContextCompat.getColor(this.activity, R.color.action_button_green)
        val commandButtonStyle = ButtonStyler.buildCornerRadii(true, true, DimensionUtils.dpToPx(this.activity, 5.0f).toFloat())

        ButtonStyler.applyBackground(commandButton, commandButtonColor, false, commandButtonStyle, DimensionUtils.dpToPx(this.activity, 1.0f))

        // The adapter starts empty; the cart listener in observeCartItems fills it through
        // setItems.
        val adapter = BasketAdapter(this.activity)
        val basketRecyclerView = view.findViewById<RecyclerView>(ViewIds.recyclerViewBasket)
        basketRecyclerView.adapter = adapter

        val decorator = ui.DividerDecoration(adapter)
        basketRecyclerView.addItemDecoration(decorator)

        val ordersButton = view.findViewById<Button>(ViewIds.buttonOrdersHistory)
        val ordersButtonStyle = ButtonStyler.buildCornerRadii(true, true, DimensionUtils.dpToPx(this.activity, 5.0f).toFloat())
        ButtonStyler.applyBackground(ordersButton, ordersButtonColor, false, ordersButtonStyle, DimensionUtils.dpToPx(this.activity, 1.0f))

        // Inside a parent fragment the list gives up nested scrolling so that scrolling is handled
        // by the enclosing view.
        if (parentFragment != null) {
            ViewCompat.setNestedScrollingEnabled(basketRecyclerView, false)
        }

        // An existing address record is taken as being connected: with no address a "not
        // connected" toast appears; with an address but zero orders a "no order" toast; otherwise
        // the history screen opens.
        ordersButton.setOnClickListener {

            val currentAddress = this.activity.dao.addressDao.query().findFirst()
            if (currentAddress != null) {

                val ordersCount = this.activity.dao.orderDao.count()

                if (ordersCount > 0) {

                    CheckoutService.showOrdersHistory(this.activity)
                } else {

                    Toast.makeText(this.activity, this.activity.getString(R.string.no_order_registered), Toast.LENGTH_SHORT).show()
                }
            } else {

                Toast.makeText(this.activity, this.activity.getString(R.string.not_connected_to_see_orders), Toast.LENGTH_SHORT).show()
            }
        }

        val loginTextView = view.findViewById<TextView>(ViewIds.textViewLogin)
        loginTextView.setOnClickListener {

            CheckoutService.showAccount(this.activity)
        }

        val moreButton = view.findViewById<LinearLayout>(ViewIds.more)
        moreButton.setOnClickListener {
            this.showBasketOptions(it)
        }

        // Tapping does nothing in catalog mode or when the session is logged out. It also does
        // nothing for an empty active-and-allowed cart, which is queried synchronously here rather
        // than read from the async results. Otherwise it checks the first address.
        commandButton.setOnClickListener {

            if (this.activity.appPreferences.paymentsCatalogMode) return@setOnClickListener

            if (this.activity.dao.session.isLoggedIn()) {

                val activeCartItems = this.activity.dao.getCartItemDao().getActiveAndAllowed().findAll()

                if (!RealmQueries.toList(activeCartItems).isEmpty()) {

                    val address = this.activity.dao.addressDao.query().findFirst()

                    if (address != null) {

                        val emailAddress = address.email
                        // A valid email goes straight to checkout. An invalid one opens a dialog
                        // that saves a corrected email but does not start checkout, so the user
                        // taps again.
                        if (EmailValidator.isValid(emailAddress)) {

                            CheckoutService.showCheckout(this.activity)
                        } else {

                            // Only the id is captured, because a managed Realm object is confined
                            // to its thread and cannot be used inside the async transaction.
                            var addressId = address.id

                            MaterialDialog.Builder(this.activity)
                                .title("Email")
                                .content("Renseignez votre email pour recevoir une copie de la commande")
                                .input("example@gmail.com", null, false, { dialog, input ->
                                    if (EmailValidator.isValid(input)) {
                                        // executeTransactionAsync hands the lambda its own
                                        // background Realm, which is why AddressSaver is built
                                        // from it and not from the activity's realm.
                                        this.activity.dao.realm.executeTransactionAsync {
                                            AddressSaver(it).addressDao.updateEmail(addressId, input.toString())
                                        }
                                    } else {
                                        MaterialDialog.Builder(this.activity)
                                            .title(R.string.invalid_email)
                                            .content("Veuillez renseigner un email valide")
                                            .positiveText(android.R.string.ok)
                                            .show()
                                    }
                                })
                                .positiveText(R.string.register)
                                .cancelable(false)     // this forces a decision

                                .show()          // this shows the dialog
                        }
                    } else {
                        // Logged in but with no stored address: the user is offered the login
                        // screen, and cancelling leaves the basket as it is.
                        MaterialDialog.Builder(this.activity)
                            .title(this.activity.getString(R.string.connection_is_required))
                            .content(this.activity.getString(R.string.connect_to_continue_command))
                            .cancelable(true)
                            .positiveText(R.string.log_in)
                            .negativeText(this.activity.resources.getString(android.R.string.cancel))
                            .onPositive { dialog, which -> CheckoutService.showLogin(this.activity) }
                            .show()
                    }
                }
            }
        }
    }

    /**
     * The result is read from the local var after runInRealm returns. It reflects the session only
     * if the helper ran the lambda before returning; otherwise it stays false.
     */
    fun isLoggedIn(): Boolean {

        var result = false
        RealmHelper.runInRealm {

            result = it.session.isLoggedIn()
            logging.Logger.tag(CartFragment.logTag).log(result.toString())
        }
        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The options popup always offers emptying the basket and shows the history entry only when an
     * address exists and at least one order is stored. The popup is anchored to the tapped view.
     */
    fun showBasketOptions(view: View) {

        val inflater = this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent because the PopupWindow, not a ViewGroup, hosts it with
        // WRAP_CONTENT size.
        val contextualView = inflater.inflate(R.layout.contextual_basket_options, null, false)

        val emptyBasketTextView = contextualView.findViewById<TextView>(R.id.textViewEmptyBasket)
        val drawables = emptyBasketTextView.compoundDrawables
        // Index 0 is the left-hand icon, tinted red.
        val compoundDrawable = drawables[0]
        compoundDrawable?.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this.activity, R.color.beauty_red), BlendModeCompat.SRC_ATOP))

        val basketOptionsPopup = PopupWindow(contextualView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        emptyBasketTextView.setOnClickListener {

            // Clearing runs in a background transaction; the cart listener then receives an empty
            // result and switches to the empty-basket layout.
            this.activity.dao.realm.executeTransactionAsync { realm ->

                AddressSaver(realm).getCartItemDao().clear()
            }
            basketOptionsPopup.dismiss()
        }

        // Popup height in dp, taller when the history entry is shown
        var offset = 100.0f
        val showHistoryTextView = contextualView.findViewById<TextView>(R.id.textViewShowHistory)

        val currentAddress = this.activity.dao.addressDao.query().findFirst()
        if (currentAddress != null) {

            val ordersCount = this.activity.dao.orderDao.count()

            if (ordersCount > 0) {

                showHistoryTextView.setVisibility(View.VISIBLE)
                showHistoryTextView.setOnClickListener {

                    CheckoutService.showOrdersHistory(this.activity)
                    basketOptionsPopup.dismiss()
                }
                // The extra row makes the popup taller, so it is shifted up further: 156 dp
                // instead of 100 dp.
                offset = 156.0f
            } else {

                showHistoryTextView.setVisibility(View.GONE)
            }
        } else {

            showHistoryTextView.setVisibility(View.GONE)
        }

        // Visibility of the history row may have changed, so the layout is redrawn and re-measured
        // before showing.
        contextualView.invalidate()
        contextualView.requestLayout()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            basketOptionsPopup.elevation = 10.0f
        }

        // On API 21–22 both this and the elevation block apply; below 21 the white box with a 1 dp
        // gray stroke is the only visual edge.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {

            val shadowDrawable = GradientDrawable()
            shadowDrawable.setShape(GradientDrawable.RECTANGLE)
            shadowDrawable.setColor(Color.WHITE)
            val startWidth = DimensionUtils.dpToPx(this.activity, 1.0f)
            shadowDrawable.setStroke(startWidth, ContextCompat.getColor(this.activity, R.color.beauty_gray))

            contextualView.background = shadowDrawable
            basketOptionsPopup.setBackgroundDrawable(shadowDrawable)
        }

        basketOptionsPopup.isFocusable = true
        basketOptionsPopup.isOutsideTouchable = true
        // showAsDropDown places the popup below the anchor, and the negative y offset lifts it,
        // e.g. by 100 dp when there is no history row.
        basketOptionsPopup.showAsDropDown(view, 0, -DimensionUtils.dpToPx(this.activity, offset))
    }

    /**
     * Any earlier listener is removed first, so repeated onStart calls keep a single subscription.
     * The object loads asynchronously and reacts only to changes in the two catalog-mode fields.
     */
    private fun observeAppPreference() {

        this.appPreference?.removeAllChangeListeners()

        val preference = RealmQueries.appPreferenceQuery(this.activity.dao.realm).findFirstAsync()

        preference.let {

            it.addChangeListener { preference: AppPreference, changeSet: io.realm.ObjectChangeSet? ->

                if (changeSet == null || changeSet.isFieldChanged("paymentsCatalogMode") || changeSet.isFieldChanged("paymentsCatalogModeNotice")) {
                    if (preference.paymentsCatalogMode) {

                        view!!.findViewById<TextView>(ViewIds.textViewCatalogModeNotice).text = preference.paymentsCatalogModeNotice
                        view!!.findViewById<TextView>(ViewIds.textViewCatalogModeNotice).visibility = View.VISIBLE
                        view!!.findViewById<Button>(ViewIds.buttonCommand).visibility = View.GONE
                    } else {

                        view!!.findViewById<TextView>(ViewIds.textViewCatalogModeNotice).visibility = View.GONE
                        // updateCommandVisibility reads activity.appPreferences, not this observed
                        // object, to decide on catalog mode.
                        this.updateCommandVisibility()
                    }
                }
            }
        }

        // Stored so that the next call and onStop can remove its listener.
        this.appPreference = preference
    }

    /**
     * Re-subscribes to the active-and-allowed cart items. Each result sets the empty or basket
     * layout, the formatted total, the order button and the adapter's items.
     */
    private fun observeCartItems() {

        this.cartItems?.removeAllChangeListeners()

        val results = this.activity.dao.getCartItemDao().getActiveAndAllowed().findAllAsync()

        val listener = OrderedRealmCollectionChangeListener<RealmResults<CartItem>> { objects, changeSet ->

            val items: List<CartItem> = RealmQueries.toList(objects)

            if (items.isEmpty()) {

                view!!.findViewById<LinearLayout>(ViewIds.layoutEmptyBasket).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(ViewIds.layoutBasket).visibility = View.GONE
                view!!.findViewById<Button>(ViewIds.buttonCommand).visibility = View.GONE
            } else {

                view!!.findViewById<LinearLayout>(ViewIds.layoutEmptyBasket).visibility = View.GONE
                val totalPriceTextView = view!!.findViewById<TextView>(ViewIds.textViewTotal)
                val total = CartManager.sumCartItems(items)
                totalPriceTextView.text = PriceFormatter.formatPrice(this.activity, total.toDouble(), true, false, false)
                view!!.findViewById<LinearLayout>(ViewIds.layoutBasket).visibility = View.VISIBLE

                // Unlike updateCommandVisibility, this check is made directly for a non-empty
                // cart; catalog mode or a logged-out session keeps the button hidden.
                if (this.activity.appPreferences.paymentsCatalogMode || !this.isLoggedIn()) {

                    view!!.findViewById<Button>(ViewIds.buttonCommand).visibility = View.GONE
                } else {

                    view!!.findViewById<Button>(ViewIds.buttonCommand).visibility = View.VISIBLE
                }
            }

            // Safe calls here, so the adapter update is skipped if the list or a BasketAdapter is
            // not attached.
            val basketRecyclerView = view?.findViewById<RecyclerView>(ViewIds.recyclerViewBasket)
            val adapter = basketRecyclerView?.adapter as? BasketAdapter
            adapter?.setItems(items)
        }

        results.addChangeListener(listener)

        this.cartItems = results
    }

    /**
     * Watches every Product row; any change to that table re-runs updateCommandVisibility.
     */
    private fun observeSalesHours() {

        this.salesHours?.removeAllChangeListeners()
        val query = this.activity.dao.realm.where(Product::class.java)
        val results = query.findAllAsync()

        val listener = OrderedRealmCollectionChangeListener<RealmResults<Product>> { objects, changeSet ->

            this.updateCommandVisibility()
        }

        results.addChangeListener(listener)

        this.salesHours = results
    }

    /**
     * Each change to the address results, including their first async load, rebuilds the cart
     * query through observeCartItems. For example, an address saved or removed at login or logout
     * restarts it.
     */
    private fun observeUsers() {

        this.cartItems?.removeAllChangeListeners()
        this.userResults?.removeAllChangeListeners()

        val results = this.activity.dao.addressDao.query().findAllAsync()

        val listener = OrderedRealmCollectionChangeListener<RealmResults<AddressRecord>> { objects, changeSet ->

            this.observeCartItems()
        }

        results.addChangeListener(listener)

        this.userResults = results
    }
}
