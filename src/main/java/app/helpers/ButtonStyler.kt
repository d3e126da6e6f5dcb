/*
 * Builds and applies background drawables, ripple colors and tinted icons for plain views,
 * buttons, floating action buttons, floating action menus and Fresco drawee views. Ripple and
 * pressed colors come from a base color mixed with white through blendColors. The ripple mix keeps
 * 60% of the base color and the pressed mix keeps 20%. applyBackground and createRippleBackground
 * use a RippleDrawable on Lollipop and later, and on older versions fall back to a
 * GradientDrawable or a StateListDrawable. buildCornerRadii produces the eight-value array that
 * applyBackground takes as radii, with start and end swapped for right-to-left locales.
 */
package app.helpers

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.facebook.common.util.UriUtil
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import java.util.Locale

object ButtonStyler {
    /**
     * Weight of the base color when it is blended with white for ripple colors: 0.6 keeps 60% of
     * the base and adds 40% white.
     */
    private const val rippleBlendFactor = 0.6f
    /**
     * Weight of the base color for the pre-Lollipop pressed state, so the result is mostly white.
     */
    private const val pressedBlendFactor = 0.2f

    /**
     * The stroke is drawn only when radii is non-null and strokeWidth is above zero. It uses
     * color, so a whiteFill view with radii and a stroke ends up white with an outline in color.
     */
    fun applyBackground(view: View, color: Int, whiteFill: Boolean, radii: FloatArray? = null, strokeWidth: Int? = null) {
        if (view is Button) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Clearing the state list animator removes the Button's default press elevation
                // animation, so only the drawable reacts to a press.
                view.stateListAnimator = null
            }
        }

        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            if (radii != null) {
                cornerRadii = radii
                // Without radii there is neither a stroke nor rounding, even when strokeWidth is
                // given.
                if (strokeWidth != null && strokeWidth > 0) {
                    setStroke(strokeWidth, color)
                }
            }
            setColor(if (whiteFill) Color.WHITE else color)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For pure red (255, 0, 0) the blend gives r = 255·0.6 + 255·0.4 = 255 and g = b =
            // 0·0.6 + 255·0.4 = 102, so the ripple is (255, 102, 102).
            val blendedColor = blendColors(color, Color.WHITE, rippleBlendFactor)
            val colorStateList = ColorStateList.valueOf(blendedColor)
            // The mask uses the same radii as the content, so the ripple keeps the rounded
            // outline. A null radii gives square corners.
            val mask = createRoundRectDrawable(blendedColor, radii)
            view.background = RippleDrawable(colorStateList, gradientDrawable, mask)
        } else {
            view.background = gradientDrawable
        }
    }

    /**
     * Radii are the outer corner radii with no inner cutout, and a null array gives a plain
     * rectangle. The paint color is set, but as a ripple mask the drawable only bounds where the
     * ripple appears.
     */
    private fun createRoundRectDrawable(color: Int, radii: FloatArray? = null): Drawable {
        val shape = RoundRectShape(radii, null, null)
        val shapeDrawable = ShapeDrawable(shape)
        shapeDrawable.paint.color = color
        return shapeDrawable
    }

    /**
     * Pressed, focused and activated all share pressedColor. The entry with an empty state array
     * is added last because StateListDrawable picks the first match, and an empty array matches
     * any state.
     */
    private fun createStateListDrawable(defaultColor: Int, pressedColor: Int): StateListDrawable {
        val drawable = StateListDrawable()
        drawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
        drawable.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(pressedColor))
        drawable.addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(pressedColor))
        drawable.addState(intArrayOf(), ColorDrawable(defaultColor))
        return drawable
    }


    /**
     * Mixes each RGB channel, weighting color1 by ratio and color2 by 1 - ratio. toInt truncates,
     * alpha is ignored and Color.rgb returns a fully opaque color.
     */
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio
        val r: Int = (Color.red(color1) * ratio + Color.red(color2) * inverseRatio).toInt()
        val g: Int = (Color.green(color1) * ratio + Color.green(color2) * inverseRatio).toInt()
        val b: Int = (Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio).toInt()
        return Color.rgb(r, g, b)
    }

    /**
     * The order follows GradientDrawable.cornerRadii: top-left, top-right, bottom-right,
     * bottom-left, with an x and a y value each. With start rounded, end square and radius 8,
     * left-to-right gives [8,8,0,0,0,0,8,8] and right-to-left gives [0,0,8,8,8,8,0,0].
     */
    fun buildCornerRadii(isStartRounded: Boolean, isEndRounded: Boolean, radius: Float): FloatArray {
        // The direction comes from the default locale, not from any view's own layout direction.
        val locale = Locale.getDefault()
        return if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_LTR) {
            floatArrayOf(
                if (isStartRounded) radius else 0f, if (isStartRounded) radius else 0f,
                if (isEndRounded) radius else 0f, if (isEndRounded) radius else 0f,
                if (isEndRounded) radius else 0f, if (isEndRounded) radius else 0f,
                if (isStartRounded) radius else 0f, if (isStartRounded) radius else 0f)
        } else {
            floatArrayOf(
                if (isEndRounded) radius else 0f, if (isEndRounded) radius else 0f,
                if (isStartRounded) radius else 0f, if (isStartRounded) radius else 0f,
                if (isStartRounded) radius else 0f, if (isStartRounded) radius else 0f,
                if (isEndRounded) radius else 0f, if (isEndRounded) radius else 0f)
        }
    }

    fun styleFloatingActionButton(
        context: Context,
        floatingActionButton: FloatingActionButton,
        iconRes: Int,
        color: Int,
        iconTint: Int,
    ) {
        // The non-null assertion throws if no drawable is returned for iconRes.
        val drawable = ContextCompat.getDrawable(context, iconRes)!!
        // SRC_ATOP paints iconTint only over the icon's opaque pixels, so the icon keeps its
        // shape.
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(iconTint, BlendModeCompat.SRC_ATOP)
        floatingActionButton.setImageDrawable(drawable)
        floatingActionButton.colorNormal = color
        // A white button keeps the ripple color it already had, and any other color gets the
        // blended ripple.
        if (color != Color.WHITE) {
            floatingActionButton.colorRipple = blendColors(color, Color.WHITE, rippleBlendFactor)
        }
    }

    /**
     * Same steps as styleFloatingActionButton, applied to the menu's main icon and button colors.
     */
    fun styleFloatingActionMenu(
        context: Context,
        floatingActionMenu: FloatingActionMenu,
        iconRes: Int,
        color: Int,
        iconTint: Int,
    ) {
        val drawable = ContextCompat.getDrawable(context, iconRes)!!
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(iconTint, BlendModeCompat.SRC_ATOP)
        floatingActionMenu.menuIconView.setImageDrawable(drawable)
        floatingActionMenu.menuButtonColorNormal = color
        if (color != Color.WHITE) {
            floatingActionMenu.menuButtonColorRipple = blendColors(color, Color.WHITE, rippleBlendFactor)
        }
    }

    fun setDraweeResourceImage(simpleDraweeView: SimpleDraweeView, resId: Int, backgroundColor: Int, tintColor: Int) {
        // The resource id becomes the path of a Fresco local-resource URI so the drawee can load
        // it.
        simpleDraweeView.setImageURI(Uri.Builder().scheme(UriUtil.LOCAL_RESOURCE_SCHEME).path(resId.toString()).build())
        simpleDraweeView.setColorFilter(tintColor)
        simpleDraweeView.setBackgroundColor(backgroundColor)
        // Replaces the hierarchy's rounding settings with a freshly constructed RoundingParams.
        simpleDraweeView.hierarchy.roundingParams = RoundingParams()
    }

    /**
     * On Lollipop and later, the result is white content with a rectangular mask, since no radii
     * are passed. Older versions get white normally and a 20% blend when pressed, focused or
     * activated. For blue (0, 0, 255) that gives r = g = 255·0.8 = 204 and b = 255.
     */
    fun createRippleBackground(color: Int): Drawable {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val blend = blendColors(color, Color.WHITE, rippleBlendFactor)
            RippleDrawable(ColorStateList.valueOf(blend), ColorDrawable(Color.WHITE), createRoundRectDrawable(blend))
        } else {
            createStateListDrawable(Color.WHITE, blendColors(color, Color.WHITE, pressedBlendFactor))
        }
    }
}
