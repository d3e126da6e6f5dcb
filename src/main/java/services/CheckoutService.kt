/*
 * Routes navigation requests for categories, checkout, web pages, games and sheets to fragments
 * shown through AppActivity. Most methods hand one new fragment to activity.show. Sheets go
 * through showSheet instead, which replaces the fragment container itself, adds a back stack entry
 * and can animate. The category and sheet openers look their records up through activity.dao first
 * and do nothing when the id is unknown. Checkout takes three calls in order: showCheckout, then
 * openDeliveryCheckout with the chosen shipping, then continueCheckout with that shipping and the
 * address.
 */
package services

import android.content.Intent
import android.net.Uri
import app.payment.AddressPaymentFragment
import app.payment.CartFragment
import app.payment.PaymentFragment
import app.payment.ShippingsFragment
import app.briritra.ImioManager
import app.helpers.CategoryCodeDialog
import app.memory.MemoryFragment
import app.memory.MemoryImages
import androidx.fragment.app.Fragment
import app.res.ViewIds
import app.sheet.PhotoPagerFragment
import app.sheet.SheetFragment
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import fragments.CategoryFragment
import fragments.FormFragment
import fragments.LoginFragment
import fragments.OrderFragment
import fragments.WebPageFragment
import fragments.FragmentTags
import model.Category
import models.Product2

/**
 * Opens the app's screens.
 */
object CheckoutService {
    /** The ways a tour's sheet comes in: the next from the right, the previous from the left. */
    enum class Transition { FROM_LEFT_TO_RIGHT, FROM_RIGHT_TO_LEFT }

    /**
     * A locked category first asks for its code (or, once a code opened it, whether to use that code
     * again); an IMIO category loads its page; then the category's content opens.
     */
    fun openCategory(activity: AppActivity, categoryId: String, codeChecked: Boolean = false) {
        // An unknown id opens nothing.
        val category = activity.dao.categories().findCategory(categoryId) ?: return
        // The lock is checked before the IMIO link, so a locked IMIO category still asks for its
        // code first. Passing codeChecked as true skips the lock check entirely.
        if (!codeChecked && category.kind() == Category.typeLocked) {
            // When the category has no stored code, the check dialog compares against its
            // accessCode; otherwise the other dialog receives the whole category.
            if (category.code.isEmpty()) {
                CategoryCodeDialog.showCodeCheckDialog(activity, category.id, category.accessCode)
            } else {
                CategoryCodeDialog.showCategoryCodeDialog(activity, category)
            }
        } else if (category.imioUrl.isNotEmpty()) {
            ImioManager.onCategoryImioClick(activity, category)
        } else {
            openCategory(activity, category)
        }
    }

    /**
     * Performs no lock or IMIO checks. A category that carries a form opens the form instead of
     * the category content.
     */
    fun openCategory(activity: AppActivity, category: Category) {
        if (category.form != null) return openForm(activity, category.id)
        activity.show(CategoryFragment.newInstance(category.id))
    }

    /** The form that the category carries. */
    fun openForm(activity: AppActivity, categoryId: String) {
        activity.show(FormFragment.newInstance(categoryId))
    }

    /** The cart. */
    fun openShop(activity: AppActivity) {
        activity.show(CartFragment())
    }

    /** The login screen; once logged in, it shows the account. */
    fun showLogin(activity: AppActivity) {
        activity.show(LoginFragment())
    }

    /** The logged-in user's account, or the login screen. */
    fun showAccount(activity: AppActivity) {
        // Always shows the login screen; no account check happens here.
        showLogin(activity)
    }

    /** Checkout, first step: the delivery modes. */
    fun showCheckout(activity: AppActivity) {
        activity.show(ShippingsFragment())
    }

    /**
     * Middle checkout step: the address and payment entry for the chosen shipping id.
     */
    fun openDeliveryCheckout(activity: AppActivity, shippingId: Long) {
        activity.show(AddressPaymentFragment.newInstance(shippingId))
    }

    /** Checkout, last step: the payment of the order for this shipping and address. */
    fun continueCheckout(activity: AppActivity, shippingId: Long, street: String, street2: String, postalCode: String, locality: String, country: String, phoneNumber: String, lastName: String, firstName: String) {
        activity.show(PaymentFragment.newInstance(shippingId, street, street2, postalCode, locality, country, phoneNumber, lastName, firstName))
    }

    /** A web page, in the browser when external, otherwise in the app under the title. */
    fun openUrl(activity: AppActivity, url: String, title: String, external: Boolean, zoomable: Boolean, javaScript: Boolean) {
        if (external) {
            // External pages open in whichever app handles the URI, and zoomable and javaScript
            // apply only to the in-app page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            activity.show(WebPageFragment.newInstance(url, title, zoomable, javaScript))
        }
    }

    fun showOrdersHistory(activity: AppActivity) {
        activity.show(OrderFragment())
    }

    /** Opens the game of a sheet by its label: the memory game, once its images are stored. */
    fun openGame(activity: AppActivity, sheet: Product2, categoryId: String?) {
        val sheetId = sheet.id
        // Only the memory label is handled; any other label opens nothing.
        when (sheet.label()) {
            // The fragment is shown from the fetch callback, so it appears only once the images
            // are ready.
            Product2.typeMemory -> MemoryImages.fetch(activity, sheetId) {
                activity.show(MemoryFragment.newInstance(sheetId, categoryId))
            }
        }
    }

    /** A sheet, on one of its occurrences when occurrenceId is given. */
    fun openSheet(activity: AppActivity, sheetId: String, categoryId: String?, occurrenceId: String? = null) {
        val sheet = activity.dao.sheetDao.findById(sheetId) ?: return
        // No transition is passed, so the sheet appears without a custom animation.
        showSheet(activity, SheetFragment.newInstance(sheet, categoryId, null, occurrenceId, true), null)
    }

    /** A step of a tour; with replace, it takes the place of the current step in the back stack. */
    fun openTourSheet(
        activity: AppActivity,
        sheetId: String,
        categoryId: String?,
        transition: Transition = Transition.FROM_LEFT_TO_RIGHT,
        replace: Boolean
    ) {
        val sheet = activity.dao.sheetDao.findById(sheetId) ?: return
        // The pop is queued before the new transaction, so the previous step leaves the back stack
        // and Back skips over it.
        if (replace) activity.supportFragmentManager.popBackStack()
        showSheet(activity, SheetFragment.newInstance(sheet, categoryId, null, null, true), transition)
    }

    /** The sheet's photos full screen, from the one at position. */
    fun openPhoto(activity: AppActivity, sheetId: String, position: Int) {
        activity.show(PhotoPagerFragment.newInstance(sheetId, position))
    }

    private fun showSheet(activity: AppActivity, fragment: Fragment, transition: Transition?) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        when (transition) {
            // The two-argument setCustomAnimations sets only enter and exit animations, so popping
            // a sheet plays no custom animation.
            Transition.FROM_LEFT_TO_RIGHT -> transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            Transition.FROM_RIGHT_TO_LEFT -> transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            null -> {}
        }
        // Replaces whatever fills the container and records the change under no name, so Back
        // restores the previous screen.
        transaction.replace(ViewIds.fragment_container, fragment, FragmentTags.sheet()).addToBackStack(null).commit()
    }
}
