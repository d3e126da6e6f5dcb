/*
 * Robolectric tests of the shop flow against the stub server: the cart with its options, totals
 * and quantity buttons, logging in and fixing an e-mail, choosing a delivery mode, the address
 * form, payment with its errors, and the order history with sales hours. Most tests open the app,
 * log in by writing a user row straight into Realm, and fill the cart through CartManager as the
 * product sheet would. They then drive the fragment in the main container. Helpers read that
 * fragment's views afresh on each call, so they follow screen changes, and expected prices go
 * through the app's own formatter.
 */
package app.payment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.api.AppApi
import app.helpers.CartManager
import app.helpers.CountryNames
import app.helpers.PriceFormatter
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import fragments.LoginFragment
import fragments.OrderFragment
import fragments.WebPageFragment
import io.realm.Realm
import model.AddressRecord
import model.CartOption
import models.Shipping
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer
import services.CheckoutService
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    /**
     * A getter rather than a stored value, because paymentSendsTheOrderAndShowsItsOutcome replaces
     * rule.server after restarting the stub.
     */
    private val server get() = rule.server
    private lateinit var activity: AppActivity

    private fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * The default root is evaluated at each call, so views come from whatever fragment is current
     * then.
     */
    private fun <T : View> view(id: Int, root: View = screen()!!.requireView()): T = root.findViewById(id)

    private fun text(id: Int, root: View = screen()!!.requireView()) = view<TextView>(id, root).text.toString()

    /**
     * Casts the latest dialog, so it is used only once a MaterialDialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun price(value: Double, perPiece: Boolean = false) = PriceFormatter.formatPrice(activity, value, appendPerPiece = perPiece)

    /** Logged in as the login screen leaves it: the user row of the server's user. */
    private fun logIn(realm: Realm = activity.dao.realm) = realm.executeTransaction {
        it.copyToRealmOrUpdate(AddressRecord().apply { id = 1; appId = 587; email = "demo@example.org" })
    }

    /** Adds to the cart as the product sheet does, and waits for its "added" dialog. */
    private fun add(sheetId: String, quantity: Int, vararg options: Long) {
        val before = ShadowDialog.getLatestDialog()
        CartManager.addOptionsAsync(activity.dao, sheetId, quantity, options.toList(), {
            // Cart item ids are the sheet id, a colon and the sorted option ids joined by commas:
            // add("s5", 1, 51) looks up "s5:51", add("s6", 1) looks up "s6:".
            val id = "$sheetId:${options.sorted().joinToString(",")}"
            CartManager.showItemAddedDialog(activity, activity.dao.getCartItemDao().getActiveAndAllowed().equalTo("id", id).findFirst()!!, quantity)
        }, null)
        // The new dialog is recognised by identity: any object other than the one that was latest
        // before the add.
        TestApp.waitUntil { ShadowDialog.getLatestDialog() !== before }
    }

    /**
     * Matching on the content text keeps a dialog left from an earlier step from ending the wait.
     */
    private fun waitForDialog(content: Int) = TestApp.waitUntil { dialog().isShowing && dialog().contentView?.text.toString() == activity.getString(content) }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text, returning the
     * first hit or null.
     */
    private fun View.findViewWithText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewWithText(text) }
        else -> null
    }

    private fun rows(list: RecyclerView): List<View> {
        // Measures and lays out the list at a fixed 1080 × 1800 so the RecyclerView creates its
        // row views; rows come back in child order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1800)
        return List(list.childCount) { list.getChildAt(it) }
    }

    @Test
    fun cartListsItemsWithOptionsPricesAndQuantities() {
        activity = TestApp.installAndOpen()
        // From the product's sheet: one "Grand" basket.
        CheckoutService.openSheet(activity, "s5", "c22")
        val addToCart = { activity.window.decorView.findViewWithText(activity.getString(R.string.add_to_cart)) }
        TestApp.waitUntil { addToCart() != null }
        addToCart()!!.performClick()
        TestApp.waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        // Confirming the sheet's dialog adds the basket, announced by the "added" dialog whose
        // title is checked next.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        TestApp.waitUntil { dialog().titleView.text.toString() == "1 article ajouté" }
        // Adding the same option again lands on the same line: 2 × 15.5 = 31.0, and with one s6 at
        // 6.0 the cart totals 37.0.
        add("s5", 1, 51)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        TestApp.waitUntil { screen() is CartFragment }
        add("s6", 1)
        val list = view<RecyclerView>(R.id.recyclerViewBasket)
        TestApp.waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals("Panier", activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
        val basket = rows(list)[0]
        assertEquals("Taille : Grand", text(R.id.textViewDeclisaisons, basket))
        assertEquals(price(15.5, true), text(R.id.textViewPriceByPiece, basket))
        assertEquals(price(31.0), text(R.id.textViewPriceTotal, basket))
        assertEquals(price(37.0), text(R.id.textViewTotal))
        // An option whose value names no category is left out of its line.
        activity.dao.realm.executeTransaction { it.where(CartOption::class.java).equalTo("id", 51L).findFirst()!!.optionValue!!.variations!!.clear() }
        // Rebinds the first row so it shows the option with its categories cleared.
        list.adapter!!.notifyItemChanged(0)
        assertEquals("", text(R.id.textViewDeclisaisons, rows(list)[0]))
        // Logged out: no command, and no history.
        assertEquals(View.GONE, view<View>(R.id.buttonCommand).visibility)
        view<View>(R.id.buttonOrdersHistory).performClick()
        assertEquals(activity.getString(R.string.not_connected_to_see_orders), ShadowToast.getTextOfLatestToast())

        // Row 1 is the s6 line: + makes it 2 × 6.0 and the total 43.0, − brings it back to 37.0.
        view<View>(R.id.imageViewPlus, rows(list)[1]).performClick()
        TestApp.waitUntil { text(R.id.textViewTotal) == price(43.0) }
        view<View>(R.id.imageViewMin, rows(list)[1]).performClick()
        TestApp.waitUntil { text(R.id.textViewTotal) == price(37.0) }
        // − at 1 asks before removing the line.
        view<View>(R.id.imageViewMin, rows(list)[1]).performClick()
        waitForDialog(R.string.delete_basket_item)
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        TestApp.waitUntil { list.adapter!!.itemCount == 1 }

        // Logged in, the command shows; catalog mode hides it behind its notice.
        logIn()
        TestApp.waitUntil { view<View>(R.id.buttonCommand).visibility == View.VISIBLE }
        // Preferences are changed inside a Realm transaction, and the cart follows without any
        // further call.
        activity.dao.realm.executeTransaction {
            activity.appPreferences.paymentsCatalogMode = true
            activity.appPreferences.paymentsCatalogModeNotice = "Catalogue seulement"
        }
        TestApp.waitUntil { text(R.id.textViewCatalogModeNotice) == "Catalogue seulement" }
        assertEquals(View.GONE, view<View>(R.id.buttonCommand).visibility)

        // The options popup empties the basket; history shows only once there are orders.
        view<View>(R.id.more).performClick()
        // The popup is read from the application shadow's latest PopupWindow.
        val popup = shadowOf(activity.application).latestPopupWindow.contentView
        assertEquals(View.GONE, view<View>(R.id.textViewShowHistory, popup).visibility)
        view<View>(R.id.textViewEmptyBasket, popup).performClick()
        TestApp.waitUntil { view<View>(R.id.layoutEmptyBasket).visibility == View.VISIBLE }
    }

    @Test
    fun orderingAsksToLogInThenForAValidEmail() {
        // A second server user for the app, whose e-mail field is no valid address, used for the
        // login and the e-mail prompt below.
        server.data.users["camille"] = JSONObject().put("id", 2).put("email", "camille").put("password", "secret").put("app_id", 587)
        activity = TestApp.installAndOpen()
        add("s6", 1)
        CheckoutService.openShop(activity)
        TestApp.waitUntil { screen() is CartFragment && view<View>(R.id.layoutBasket).visibility == View.VISIBLE }
        view<View>(R.id.textViewLogin).performClick()
        TestApp.waitUntil { screen() is LoginFragment }
        fun submit(password: String) {
            view<EditText>(R.id.editTextEmail).setText("camille")
            view<EditText>(R.id.editTextPassword).setText(password)
            view<View>(R.id.buttonLogin).performClick()
        }
        submit("wrong")
        waitForDialog(R.string.login_refused)
        submit("secret")
        TestApp.waitUntil { screen() is CartFragment && view<View>(R.id.buttonCommand).visibility == View.VISIBLE }
        // The session now holds the server's user with id 2.
        assertEquals(2L, activity.dao.session.user!!.id)

        // The user's e-mail is no valid address: the command asks for one and refuses an invalid one.
        fun command(email: String) {
            view<View>(R.id.buttonCommand).performClick()
            TestApp.waitUntil { dialog().inputEditText != null }
            dialog().inputEditText!!.setText(email)
            dialog().getActionButton(DialogAction.POSITIVE).performClick()
        }
        command("camille@")
        TestApp.waitUntil { dialog().titleView.text.toString() == activity.getString(R.string.invalid_email) }
        // A valid address is saved on the session user; the next command click then goes on to
        // delivery.
        command("camille@example.org")
        TestApp.waitUntil { activity.dao.session.user!!.email == "camille@example.org" }
        view<View>(R.id.buttonCommand).performClick()
        TestApp.waitUntil { screen() is ShippingsFragment }
    }

    @Test
    fun deliveryModesShowCostsAndNeedAChoice() {
        activity = TestApp.installAndOpen()
        logIn()
        // Two baskets with option 51 cost 2 × 15.5 = 31.0, to which the 5.0 delivery adds up to
        // 36.0 once chosen.
        add("s5", 2, 51)
        CheckoutService.showCheckout(activity)
        TestApp.waitUntil { screen() is ShippingsFragment && view<LinearLayout>(R.id.linearLayoutPointsOfRemoval).childCount == 3 }
        val delivery = view<LinearLayout>(R.id.linearLayoutDeliveryMode).getChildAt(1)
        val pickup = view<LinearLayout>(R.id.linearLayoutPointsOfRemoval).getChildAt(1)
        assertEquals(price(5.0), text(R.id.textViewShippingCost, delivery))
        assertEquals(View.GONE, view<View>(R.id.textViewShippingAddress, delivery).visibility)
        assertEquals("Livraison le vendredi dans l'entité.", text(R.id.textViewShippingInstructions, delivery))
        assertEquals("Grand-Place 12, 7860 Lessines", text(R.id.textViewShippingAddress, pickup))
        assertEquals(activity.getString(R.string.free_pluszero), text(R.id.textViewShippingCost, pickup))

        // Without a chosen mode the command is refused with a dialog.
        view<View>(R.id.buttonCommand).performClick()
        waitForDialog(R.string.choose_delivery_mode)
        delivery.performClick()
        assertEquals(price(36.0), text(R.id.textViewTotal))

        // From the free-from amount on, delivery is free; a lone mode is chosen already.
        add("s5", 2, 51)
        // Making shipping 2 inactive hides the pickup list and leaves the delivery mode as the
        // only one.
        activity.dao.realm.executeTransaction { it.where(Shipping::class.java).equalTo("id", 2L).findFirst()!!.active = false }
        TestApp.waitUntil { view<LinearLayout>(R.id.linearLayoutPointsOfRemoval).visibility == View.GONE }
        val only = view<LinearLayout>(R.id.linearLayoutDeliveryMode).getChildAt(1)
        assertEquals(activity.getString(R.string.free_pluszero), text(R.id.textViewShippingCost, only))
        assertEquals(View.VISIBLE, view<View>(R.id.imageViewShippingDone, only).visibility)
        assertEquals(price(62.0), text(R.id.textViewTotal))
        view<View>(R.id.buttonCommand).performClick()
        TestApp.waitUntil { screen() is AddressPaymentFragment }
    }

    @Test
    fun deliveryAddressIsPrefilledCheckedAndSaved() {
        activity = TestApp.installAndOpen()
        logIn()
        // Address fields set on the session user prefill the form.
        activity.dao.realm.executeTransaction { activity.dao.session.user!!.apply { street = "Rue de la Loi 1"; postalCode = "7860"; locality = "Lessines" } }
        add("s6", 1)
        CheckoutService.openDeliveryCheckout(activity, 1)
        TestApp.waitUntil { screen() is AddressPaymentFragment }
        assertEquals("Rue de la Loi 1", text(R.id.streetInput))
        // The country starts as the default locale's country name.
        assertEquals(Locale.getDefault().displayCountry, text(R.id.countryTextView))

        view<View>(R.id.countryTextView).performClick()
        val belgium = Locale("", "BE").displayCountry
        // The country dialog is a single-choice list of display names; selecting by index and
        // confirming sets Belgium.
        dialog().selectedIndex = dialog().items!!.indexOfFirst { it.toString() == belgium }
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(belgium, text(R.id.countryTextView))
        // CountryNames maps the code BE to the same display name the dialog shows.
        assertEquals(belgium, CountryNames.getSortedCountryNames()["BE"])

        // Every empty required field gets an error; the first one gets the focus.
        view<EditText>(R.id.postalCodeInput).setText("")
        view<EditText>(R.id.houseInput).setText("Maison")
        view<View>(R.id.buttonContinue).performClick()
        waitForDialog(R.string.fill_to_continue)
        assertTrue(view<EditText>(R.id.postalCodeInput).isFocused)
        assertEquals(activity.getString(R.string.field_cant_be_empty), view<EditText>(R.id.phoneNumberInput).error)
        assertEquals(null, view<EditText>(R.id.houseInput).error)

        view<EditText>(R.id.postalCodeInput).setText("7860")
        view<EditText>(R.id.phoneNumberInput).setText("068 33 00 00")
        view<EditText>(R.id.deliveryInput).setText("Sonner deux fois")
        view<View>(R.id.buttonContinue).performClick()
        // Continuing saves the phone and the chosen country onto the session user before the
        // payment screen opens.
        TestApp.waitUntil { screen() is PaymentFragment && activity.dao.session.user!!.phoneNumber == "068 33 00 00" }
        assertEquals(belgium, activity.dao.session.user!!.country)
    }

    private fun openPayment(shippingId: Long) {
        // A complete address, the same for every call, passed as the address screen would.
        CheckoutService.continueCheckout(activity, shippingId, "Rue de la Loi 1", "", "7860", "Lessines", "Belgique", "068 33 00 00", "Maison", "Sonner")
        TestApp.waitUntil { screen() is PaymentFragment && view<View>(R.id.textViewTotalPrice).visibility == View.VISIBLE }
    }

    @Test
    fun paymentSendsTheOrderAndShowsItsOutcome() {
        activity = TestApp.installAndOpen()
        logIn()
        add("s6", 2)
        // The pickup takes only removal payment, chosen already, and requires notes.
        openPayment(2)
        assertEquals(View.GONE, view<View>(R.id.layoutPaymentApp).visibility)
        view<View>(R.id.buttonCommand).performClick()
        waitForDialog(R.string.complete_further_information)
        // Back to the previous step before trying shipping 1.
        activity.supportFragmentManager.popBackStack()

        openPayment(1)
        assertEquals(PriceFormatter.formatPrice(activity, 5.0, true, true, false), text(R.id.textViewPaymentFee))
        view<View>(R.id.buttonCommand).performClick()
        waitForDialog(R.string.choose_payment_mode)
        // In-app payment adds the express cost below its threshold.
        view<View>(R.id.layoutPaymentApp).performClick()
        assertEquals(activity.getString(R.string.pay), text(R.id.buttonCommand))
        // In-app payment raises the total from 17.0, the removal total below, to 21.0.
        assertEquals(price(21.0), text(R.id.textViewTotalPrice))
        val default = Locale.getDefault()
        // Under Locale.ROOT the command is refused with the missing-fields dialog; the finally
        // block restores the default locale, so later steps and tests keep it.
        Locale.setDefault(Locale.ROOT)
        try {
            view<View>(R.id.buttonCommand).performClick()
            waitForDialog(R.string.fields_missing)
        } finally {
            Locale.setDefault(default)
        }
        val url = server.url
        // With the server stopped the command reports no connection; the stub restarts on the same
        // port, taken after the last colon of its URL, so the app's stored address reaches it
        // again.
        server.stop()
        view<View>(R.id.buttonCommand).performClick()
        waitForDialog(R.string.unavailable_internet)
        rule.server = StubServer.start(port = url.substringAfterLast(':').toInt())
        view<View>(R.id.buttonCommand).performClick()
        TestApp.waitUntil { screen() is WebPageFragment }
        // The payment page opens in a WebView at the server's /pay/1 path, for the order just
        // placed.
        assertEquals("$url/pay/1", shadowOf(screen()!!.requireView() as WebView).lastLoadedUrl)

        activity.supportFragmentManager.popBackStack()
        TestApp.waitUntil { screen() is PaymentFragment }
        view<View>(R.id.layoutPaymentRemoval).performClick()
        assertEquals(price(17.0), text(R.id.textViewTotalPrice))
        // Removal payment completes at once: the server stores the order with payment_type
        // "removal" and the cart empties.
        view<View>(R.id.buttonCommand).performClick()
        waitForDialog(R.string.thanks_for_this_order)
        assertEquals("removal", server.data.orders.last().getString("payment_type"))
        TestApp.waitUntil { activity.dao.getCartItemDao().getActiveAndAllowed().count() == 0L }
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        TestApp.waitUntil { screen() is OrderFragment }
    }

    @Test
    fun ordersHistoryListsTheUsersOrdersAndSalesHoursEachDay() {
        // An order placed before; the logged-in user's install brings the order history.
        AppApi.placeOrder("587", "fr", "1", false, "2", """[{"id":"s6","quantity":2}]""", "", "12.0", "12.0",
            "", "", "", "", "", "", "", "", "fr-BE").responseString()
        // No activity exists yet, so the user row goes through a default Realm instance that use
        // closes afterwards.
        Realm.getDefaultInstance().use { logIn(it) }
        activity = TestApp.installAndOpen()
        CheckoutService.openShop(activity)
        TestApp.waitUntil { screen() is CartFragment }
        view<View>(R.id.buttonOrdersHistory).performClick()
        TestApp.waitUntil { screen() is OrderFragment }
        assertEquals(activity.getString(R.string.history), activity.findViewById<TextView>(R.id.textViewTitle).text.toString())
        // The first text line of the history list, checked only at its start and at its closing
        // price.
        val line = ((screen()!!.requireView() as android.view.ViewGroup).getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        assertTrue(line.text.startsWith("Commande n° 1") && line.text.endsWith(price(12.0)))

        // The establishment's menu item shows its sales hours.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuEstablishment, 0)
        // The hours screen is found by its tag, not in the main container.
        TestApp.waitUntil { activity.supportFragmentManager.findFragmentByTag(ScheduleCartFragment.getTag()) != null }
        val hours = activity.supportFragmentManager.findFragmentByTag(ScheduleCartFragment.getTag()) as ScheduleCartFragment
        val list = { hours.requireView() as RecyclerView }
        TestApp.waitUntil { hours.view != null && list().adapter!!.itemCount == 7 }
        val days = rows(list())
        // Rows run Monday to Sunday: two ranges on Monday, open all day on Wednesday, one range on
        // Saturday, closed on Sunday.
        assertEquals(listOf("09:00 - 12:00", "13:30 - 17:00"), listOf(text(R.id.textViewFirst, days[0]), text(R.id.textViewSecond, days[0])))
        assertEquals(activity.getString(R.string.opened_all_days), text(R.id.textViewFirst, days[2]))
        assertEquals(View.GONE, view<View>(R.id.textViewSecond, days[5]).visibility)
        assertEquals(activity.getString(R.string.closed), text(R.id.textViewFirst, days[6]))
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so adding 5 mod 7 maps Monday
        // (2) to 0 and Sunday (1) to 6.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
        assertEquals(Color.parseColor("#201E6FB8"), (days[today].background as ColorDrawable).color)
        // (today + 1) % 7 wraps from Sunday's row to Monday's; that next row stays white.
        assertEquals(Color.WHITE, (days[(today + 1) % 7].background as ColorDrawable).color)
    }
}

