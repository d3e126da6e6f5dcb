/*
 * Stand-in for html-textview's HtmlTextView (org.sufficientlysecure:html-textview), which is not served here: a
 * TextView that shows HTML with the given image getter and hands link taps to its OnClickATagListener. Only the
 * members the app calls.
 */
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

fun interface OnClickATagListener {
    /** True when the tap was handled; otherwise the link opens as a plain link would. */
    fun onClick(widget: View?, spannedText: String?, href: String?): Boolean
}

class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var onClickATagListener: OnClickATagListener? = null

    fun setOnClickATagListener(listener: OnClickATagListener?) {
        onClickATagListener = listener
    }

    fun setHtml(html: String, imageGetter: Html.ImageGetter?) {
        // Parsed by HtmlCompat with no tag handler, so tags the library handles itself, such as
        // lists, code and tables, get only Android's own rendering.
        val text = SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT, imageGetter, null))
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val label = text.subSequence(start, end).toString()
            text.removeSpan(span)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (onClickATagListener?.onClick(widget, label, span.url) != true) span.onClick(widget)
                }
            }, start, end, 0)
        }
        setText(text)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
