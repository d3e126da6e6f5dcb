/*
 * Shows the cart's items in a RecyclerView, one row per CartItem, with name, main image, option
 * list, unit and total price, and plus and minus buttons. setItems replaces the whole list and
 * redraws every row, while bind fills a row and rewires its click listeners each time it is bound.
 * The buttons do not change the row themselves: they send a +1 or -1 delta with the item's option
 * ids to CartManager.addOptionsAsync, and the row only shows a new quantity once new items reach
 * setItems. As a DividerProvider the adapter gives every row the same one-pixel divider above and
 * below.
 */
package app.payment

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import services.CheckoutService
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import divider.Divider
import app.helpers.CartManager
import helpers.ImageLoader
import app.helpers.PriceFormatter
import io.realm.RealmList
import models.CartItem
import model.CartOption
import provider.DividerProvider
import app.res.ViewIds
import theme.ThemeColors

class BasketAdapter(val activity: AppActivity) : RecyclerView.Adapter<BasketAdapter.BasketItemHolder>(), DividerProvider {

	/**
	 * Null until setItems is first called; in that state getItemCount reports 0 and
	 * onBindViewHolder binds nothing.
	 */
	private var items: List<CartItem>? = null
	/**
	 * Loaded once and shared by all rows; the !! throws while the adapter is being built if the
	 * drawable cannot be resolved.
	 */
	private val divider = Divider.DrawableDivider(ContextCompat.getDrawable(activity, R.drawable.divider_square_1px)!!)
	/**
	 * Theme colour read once when the adapter is built, then used to tint the total price and the
	 * plus and minus icons of every holder.
	 */
	val textColor = ThemeColors.mainColor(activity.appPreferences)

	inner class BasketItemHolder(v: android.view.View) : RecyclerView.ViewHolder(v) {

		private val imageView: com.facebook.drawee.view.SimpleDraweeView = v.findViewById(ViewIds.imageViewItem)
		val infoLayout: android.widget.LinearLayout = v.findViewById(ViewIds.lineartLayoutCartItemInfo)
		private val nameView: android.widget.TextView = v.findViewById(ViewIds.textViewName)
		private val priceByPieceView: android.widget.TextView = v.findViewById(ViewIds.textViewPriceByPiece)
		private val priceTotalView: android.widget.TextView = v.findViewById(ViewIds.textViewPriceTotal)
		private val quantityView: android.widget.TextView = v.findViewById(ViewIds.textViewQuantity)
		private val plusButton: android.widget.ImageView = v.findViewById(ViewIds.imageViewPlus)
		private val minusButton: android.widget.ImageView = v.findViewById(ViewIds.imageViewMin)
		private val optionsView: android.widget.TextView = v.findViewById(ViewIds.textViewDeclisaisons)

		// Tinting is done once per holder rather than on each bind, since textColor is fixed for
		// the adapter's lifetime.
		init {
			priceTotalView.setTextColor(textColor)
			plusButton.drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(textColor, BlendModeCompat.SRC_ATOP))
			minusButton.drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(textColor, BlendModeCompat.SRC_ATOP))
		}

		private fun openSheet(adapter: BasketAdapter, sheetId: String, view: android.view.View) {
			CheckoutService.openSheet(adapter.activity, sheetId, null)
		}

		// At quantity 1 a decrement would empty the line, so the user is asked to confirm first,
		// and cancelling or dismissing leaves the cart as it is. Above 1 the -1 delta is sent at
		// once.
		private fun changeQuantityOrConfirm(cartItem: CartItem, adapter: BasketAdapter, sheetId: String, optionIds: ArrayList<Long>, view: android.view.View) {
			if (cartItem.quantity == 1) {
				com.afollestad.materialdialogs.MaterialDialog.Builder(adapter.activity)
						.title(adapter.activity.getString(R.string.confirmation))
						.content(adapter.activity.getString(R.string.delete_basket_item))
						.cancelable(true)
						.positiveText(adapter.activity.resources.getString(android.R.string.ok))
						.negativeText(adapter.activity.resources.getString(android.R.string.cancel))
						.onPositive { dialog, action -> removeItem(adapter, sheetId, optionIds, dialog, action) }
						.show()
			} else {
				CartManager.addOptionsAsync(adapter.activity.dao, sheetId, -1, optionIds, null, null)
			}
		}

		private fun removeItem(adapter: BasketAdapter, sheetId: String, optionIds: ArrayList<Long>, dialog: com.afollestad.materialdialogs.MaterialDialog, action: com.afollestad.materialdialogs.DialogAction) {
			CartManager.addOptionsAsync(adapter.activity.dao, sheetId, -1, optionIds, null, null)
		}

		// Sends a +1 delta for the same product and option ids; the quantity text changes only
		// after the updated cart is passed to setItems.
		private fun increaseQuantity(adapter: BasketAdapter, sheetId: String, optionIds: ArrayList<Long>, view: android.view.View) {
			CartManager.addOptionsAsync(adapter.activity.dao, sheetId, 1, optionIds, null, null)
		}

		// Runs on every bind, including when a recycled holder is rebound, so all three listeners
		// are reassigned here and capture this item's ids.
		fun bind(cartItem: CartItem) {
			quantityView.text = cartItem.quantity.toString()

			// Throws if the cart item has no product.
			val product = cartItem.product!!
			itemView.visibility = android.view.View.VISIBLE
			val sheetId = product.id
			val adapter = this@BasketAdapter
			infoLayout.setOnClickListener { view ->
				openSheet(adapter, sheetId, view)
			}

			// Ids are collected once per bind and captured by the minus and plus listeners, which
			// send them with each quantity change.
			val optionIds = arrayListOf<Long>().apply {
				cartItem.options.forEach { add(it.id) }
			}
			minusButton.setOnClickListener { view ->
				changeQuantityOrConfirm(cartItem, adapter, sheetId, optionIds, view)
			}

			plusButton.setOnClickListener { view ->
				increaseQuantity(adapter, sheetId, optionIds, view)
			}

			cartItem.options.let { options: RealmList<CartOption> ->
				if (options.isEmpty()) {
					optionsView.visibility = android.view.View.GONE
				} else {
					// Builds one line per option as "title : value", with only the value in bold;
					// an option without a translated variation name or value name is left out.
					SpannableStringBuilder().apply {
						// Mirrors the builder's length so the bold span can cover just the value.
						// Example: title "Size" and value "L" at index 0 bring it to 4, then 7,
						// then 8, so the span covers 7 to 8.
						var currentLength = 0
						options.forEachIndexed { idx, option ->
							val title = option?.optionValue?.variations
									?.let { variations ->
										variations.firstOrNull()?.translation
									}?.name
							val value = option?.optionValue?.translation?.name
							if (title != null && value != null) {
								// A newline goes before each appended option except the one at
								// index 0.
								if (idx>0) {
									append("\n")
									currentLength+=1
								}
								append(title)
								currentLength+=title.length
								append(" : ")
								currentLength+=3
								append(value)
								currentLength+=value.length
								setSpan(StyleSpan(Typeface.BOLD),
										currentLength - value.length,
										currentLength,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
							}
						}
					}.also { result ->
						optionsView.setText(result, android.widget.TextView.BufferType.SPANNABLE)
						optionsView.visibility = android.view.View.VISIBLE
					}
				}
			}

			nameView.text = product.name
			ImageLoader.loadImage(adapter.activity.dao.realm, adapter.activity.appPreferences, product.images.firstOrNull { it.isMain }, imageView)

			// With no product price, both price fields are hidden.
			if (product.price == null) {
				priceByPieceView.visibility = android.view.View.GONE
				priceTotalView.visibility = android.view.View.GONE
			} else {
				val unitPrice = CartManager.getItemUnitPrice(cartItem)
				// A zero unit price hides only the per-piece text; the total is still shown,
				// formatted from 0.
				if (unitPrice == 0f) {
					priceByPieceView.visibility = android.view.View.GONE
				} else {
					priceByPieceView.text = PriceFormatter.formatPrice(adapter.activity, unitPrice.toDouble(), appendPerPiece = true)
					priceByPieceView.visibility = android.view.View.VISIBLE
				}

				// Total is unit price times quantity, for example 2.5 × 3 = 7.5, worked out as a
				// Float and widened to Double for formatting.
				priceTotalView.text = PriceFormatter.formatPrice(adapter.activity, (unitPrice * cartItem.quantity).toDouble())
				priceTotalView.visibility = android.view.View.VISIBLE
			}
		}
	}

	override fun onBindViewHolder(holder: BasketItemHolder, i: Int) {
		items?.also { items ->
			holder.bind(items[i])
		}
	}

	override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): BasketItemHolder {
		val itemView = android.view.LayoutInflater.from(parent.context).inflate(R.layout.holder_basket_item, parent, false)
		return BasketItemHolder(itemView)
	}

	/**
	 * Only the info area's listener is cleared here; the plus and minus listeners stay until the
	 * next bind replaces them.
	 */
	override fun onViewRecycled(holder: BasketItemHolder) {
		super.onViewRecycled(holder)
		holder.apply {
			infoLayout.setOnClickListener(null)
		}
	}

	/**
	 * Keeps the given list as it is and redraws every row, with no per-item change animations.
	 */
	fun setItems(items: List<CartItem>) {
		this.items = items
		notifyDataSetChanged()
	}

	/**
	 * Every row gets this same divider above and below; the left, right and variation dividers
	 * fall back to DividerProvider's defaults.
	 */
	override fun getBottomDivider(position: Int): Divider? {
		return divider
	}

	override fun getBottomDividerForVariation(variation: Int, position: Int): Divider? {
		return super.getBottomDividerForVariation(variation, position)
	}

	override fun getLeftDivider(position: Int): Divider? {
		return super.getLeftDivider(position)
	}

	override fun getTopDivider(position: Int): Divider = divider

	override fun getRightDivider(position: Int): Divider? {
		return super.getRightDivider(position)
	}

	override fun getTopDividerForVariation(variation: Int, position: Int) = super.getTopDividerForVariation(variation, position)

	override fun getItemCount(): Int {
		return items?.size ?: 0
	}
}
