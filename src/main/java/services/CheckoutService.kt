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
import com.mirivia.app720.app.AppActivity
import fragments.CategoryFragment
import fragments.FormFragment
import fragments.LoginFragment
import fragments.OrderFragment
import fragments.WebPageFragment
import model.Category
import models.Product2

/**
 * Opens the app's screens.
 */
object CheckoutService {
    /**
     * A locked category first asks for its code (or, once a code opened it, whether to use that code
     * again); an IMIO category loads its page; then the category's content opens.
     */
    fun openCategory(activity: AppActivity, categoryId: String, codeChecked: Boolean = false) {
        val category = activity.dao.categories().findCategory(categoryId) ?: return
        if (!codeChecked && category.kind() == Category.typeLocked) {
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

    fun openCategory(activity: AppActivity, category: Category) {
        if (category.form != null) return openForm(activity, category.id)
        activity.show(CategoryFragment.newInstance(category.id))
    }

    /** The form that the category carries. */
    fun openForm(activity: AppActivity, categoryId: String) {
        activity.show(FormFragment.newInstance(categoryId))
    }

    fun openSheet(activity: AppActivity, sheetId: String, categoryId: String?) {
        TODO("issue 6")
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
        showLogin(activity)
    }

    /** Checkout, first step: the delivery modes. */
    fun showCheckout(activity: AppActivity) {
        activity.show(ShippingsFragment())
    }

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
        when (sheet.label()) {
            Product2.typeMemory -> MemoryImages.fetch(activity, sheetId) {
                activity.show(MemoryFragment.newInstance(sheetId, categoryId))
            }
        }
    }
}
