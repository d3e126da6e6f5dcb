// Stand-in for androidtagview's TagContainerLayout (co.lujun:androidtagview, not served here): a layout
// that shows tags as rounded labels, wrapping to new lines. Only the members the app calls: each
// colour setter applies to the tags added after it.
package co.lujun.androidtagview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

class TagContainerLayout(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    private val density = context.resources.displayMetrics.density
    /**
     * Colours start at 0, drawn as transparent, until a setter runs; the library's layout starts
     * from its own default colours.
     */
    private var borderColor = 0
    private var backgroundColor = 0
    private var textColor = 0

    fun removeAllTags() = removeAllViews()

    fun setTagBorderColor(color: Int) { borderColor = color }

    fun setTagBackgroundColor(color: Int) { backgroundColor = color }

    fun setTagTextColor(color: Int) { textColor = color }

    fun addTag(text: String) {
        val padding = (6 * density).toInt()
        // Each tag is a plain TextView with no tap handling, unlike the library's tag views, which
        // report taps to its OnTagClickListener.
        addView(TextView(context).apply {
            this.text = text
            setTextColor(textColor)
            setPadding(2 * padding, padding, 2 * padding, padding)
            background = GradientDrawable().apply {
                cornerRadius = 12 * density
                setColor(backgroundColor)
                setStroke(density.toInt().coerceAtLeast(1), borderColor)
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec).takeIf { MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED }
        val gap = (4 * density).toInt()
        var x = 0
        var y = 0
        var lineHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (width != null && x > 0 && x + child.measuredWidth > width) {
                x = 0
                y += lineHeight + gap
                lineHeight = 0
            }
            x += child.measuredWidth + gap
            widest = maxOf(widest, x)
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
        setMeasuredDimension(width ?: widest, resolveSize(y + lineHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val gap = (4 * density).toInt()
        var x = 0
        var y = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (x > 0 && x + child.measuredWidth > r - l) {
                x = 0
                y += lineHeight + gap
                lineHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
    }
}
