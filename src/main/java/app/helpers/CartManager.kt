/*
 * Computes cart prices and shows the dialogs for adding to the cart and completing an order.
 * Prices build upward: getItemUnitPrice adds option prices to the product's base price,
 * getItemTotal multiplies by quantity, sumCartItems adds the item totals, and the shipping methods
 * add a flat cost, plus an express cost in getGrandTotal, unless the item subtotal reaches the
 * matching threshold. Cart rows are written through the cart item DAO of an AddressSaver built on
 * the realm that an async transaction provides. Results go to optional callbacks.
 */
package app.helpers

import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import database.AddressSaver
import fragments.FragmentTags
import io.realm.Realm
import models.CartItem
import models.Shipping
import services.CheckoutService
import utils.ActivityUtils

object CartManager {

	/**
	 * Only addOptionsAsync calls this, passing its async transaction's realm, so the DAO works on
	 * that realm and not on the caller's dao.realm.
	 */
	private fun addSheetOptions(
		sheetId: String,
		quantityDelta: Int,
		optionsIds: List<Long>,
		realm: Realm
	) {
        AddressSaver(realm).getCartItemDao().addOptions(sheetId, quantityDelta, optionsIds)
	}

	/**
	 * A null callback is skipped, so callers may pass null for outcomes they do not handle.
	 */
	private fun invokeCallback(callback: (() -> Unit)?) {
		if (callback != null) {
			callback()
		}
	}

	private fun reportError(onError: ((Throwable) -> Unit)?, e: Throwable) {
		if (onError != null) {
			onError(e)
		}
	}

	/**
	 * Runs for every button of the order-thanks dialog, because showOrderThanksDialog attaches it
	 * with onAny.
	 */
	private fun onOrderThanksAction(
		activity: AppActivity,
		dialog: MaterialDialog,
		which: DialogAction
	) {
		val fragmentManager = activity.supportFragmentManager
		val sheetTag = FragmentTags.sheet()
		// The sheet fragment closes for any button. Only the positive one then opens the orders history.
		ActivityUtils.closeFragment(fragmentManager, sheetTag, false, true)
		when (which) {
			DialogAction.POSITIVE -> CheckoutService.showOrdersHistory(activity)
			else -> { /* Nothing */
			}
		}
	}

	/**
	 * Positive-button handler of the item-added dialog, attached only when showGoToCart is set.
	 */
	private fun openCart(
		activity: AppActivity,
		dialog: MaterialDialog,
		which: DialogAction
	) {
		CheckoutService.openShop(activity)
	}

	/**
	 * Empties the cart item DAO on the realm of the transaction that showOrderThanksDialog starts
	 * after an order.
	 */
	private fun clearSheetOptions(realm: Realm) {
        AddressSaver(realm).getCartItemDao().clear()
	}

	fun addOptionsAsync(
        dao: AddressSaver,
		sheetId: String,
		quantityDelta: Int,
		optionsIds: List<Long>,
		onSuccess: (() -> Unit)?,
		onError: ((Throwable) -> Unit)?
	) {
		// Returns before the write happens. The transaction lambda runs on its own realm, and once
		// it commits or fails, onSuccess or onError is called.
		dao.realm.executeTransactionAsync({ realm ->
			addSheetOptions(sheetId, quantityDelta, optionsIds, realm)
		}, { invokeCallback(onSuccess) },
				{ e -> reportError(onError, e) })
	}

	/**
	 * Example: base price 5 with options 1.5 and 0.5 gives 7. A null base counts as 0. Throws if
	 * the product or any option's optionValue is null.
	 */
	fun getItemUnitPrice(cartItem: CartItem): Float {
		val product = cartItem.product!!
		var unitPrice: Float = product.price ?: 0f
		for (option in cartItem.options.filterNotNull()) {
			unitPrice += option.optionValue!!.price
		}
		return unitPrice
	}

	/**
	 * Example: unit price 7 with quantity 3 gives 21. It throws in the same null cases as
	 * getItemUnitPrice.
	 */
	fun getItemTotal(cartItem: CartItem): Float {
		return getItemUnitPrice(cartItem) * cartItem.quantity.toFloat()
	}

	/**
	 * An empty list gives 0.
	 */
	fun sumCartItems(cartItems: List<CartItem>): Float {
		var total = 0f
		for (cartItem in cartItems) {
			total += getItemTotal(cartItem)
		}
		return total
	}

	/**
	 * A null shipping returns the bare item subtotal.
	 */
	fun getTotalWithShipping(cartItemsFiltered: List<CartItem>, shipping: Shipping?): Float {
		var total = sumCartItems(cartItemsFiltered)
		if (shipping != null) {
			val cost = shipping.getCost()
			val freeAbove = shipping.freeAbove
			// Shipping is added only for a non-zero cost when the item subtotal is below
			// freeAbove. Example: subtotal 40, cost 5, freeAbove 50 gives 45, while subtotal 50
			// gives 50 because reaching the threshold exactly waives the cost.
			if (cost != null && cost != 0f && !(freeAbove != null && total >= freeAbove)) {
				total += cost
			}
		}
		return total
	}

	/**
	 * Shipping is required here, and an express fee can be added on top of the standard cost.
	 */
	fun getGrandTotal(
		cartItemsFiltered: List<CartItem>,
		shipping: Shipping,
		addExpressCosts: Boolean
	): Float {
		val total = sumCartItems(cartItemsFiltered)
		val cost = shipping.getCost()
		val freeAbove = shipping.freeAbove
		val expressCost = shipping.expressCost
		val expressThreshold = shipping.expressThreshold
		var grandTotal = total
		if (cost != null && cost != 0f && !(freeAbove != null && total >= freeAbove)) {
			grandTotal += cost
		}
		// Both thresholds are compared with the item subtotal, never with the total that already
		// includes shipping. Example: subtotal 30, cost 5, freeAbove 50, expressCost 8,
		// expressThreshold 25 gives 35. Standard shipping applies, but express is waived because
		// 30 >= 25.
		if (addExpressCosts && expressCost != null && expressCost != 0f && !(expressThreshold != null && total >= expressThreshold)) {
			grandTotal += expressCost
		}
		return grandTotal
	}

	fun showItemAddedDialog(activity: AppActivity, cartItem: CartItem, quantityAdded: Int) {
		val product = cartItem.product
		// Nothing is shown when the item has no product or the added quantity is zero or negative.
		if (product != null && quantityAdded > 0) {
			val greenCheck =
				ContextCompat.getDrawable(activity, R.drawable.ic_done_black_24dp)!!
			// SRC_ATOP keeps the check icon's shape and paints it in beauty_green.
			greenCheck.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
					ContextCompat.getColor(activity, R.color.beauty_green), BlendModeCompat.SRC_ATOP)
			// The title's plural form follows quantityAdded. The content shows cartItem.quantity,
			// the item's whole current quantity, not the amount just added.
			val builder = MaterialDialog.Builder(activity)
					.icon(greenCheck)
					.title(activity.resources
							.getQuantityString(R.plurals.cart_item_added, quantityAdded, quantityAdded))
					.content("""
						${product.name} ${activity.getString(R.string.add_to_basket)}
						${activity.getString(R.string.current_quantity)} : ${cartItem.quantity}
						""".trimIndent())
					.negativeText(activity.getString(R.string.continue_shopping))
			// Without showGoToCart the dialog has only the negative "continue shopping" button.
			if (activity.appPreferences.showGoToCart) {
				builder.positiveText(activity.getString(R.string.go_to_cart))
				builder.onPositive { dialog, which -> openCart(activity, dialog, which) }
			}
			builder.show()
		}
	}


	@Suppress("UNUSED_PARAMETER")
	fun showOrderThanksDialog(activity: AppActivity) {
        // The cart is cleared in an async transaction with no callbacks, so the dialog below opens
        // without waiting for it.
        activity.dao.realm.executeTransactionAsync { realm ->
			clearSheetOptions(realm)
		}
		// The update check is refreshed only when app360UpdateLifecycle is non-null.
		activity.app360UpdateLifecycle?.refreshUpdateCheck()
        MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.thanks))
                .content(activity.getString(R.string.thanks_for_this_order))
                .negativeText(activity.getString(R.string.close))
                .positiveText(activity.getString(R.string.history))
                .cancelable(true)
                .onAny { dialog, which -> onOrderThanksAction(activity, dialog, which) }
                .show()
    }
}
