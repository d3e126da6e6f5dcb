/*
 * Collects share content through chained setters; share then builds one send intent from it and
 * opens the chooser. The lists only grow, so calling images or files twice adds to the earlier
 * Uris.
 */
package tools

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Shares a text with images and files through the system's chooser. */
class ShareBuilder(private val activity: Activity) {
    /**
     * The chooser title, which is empty unless title is called.
     */
    private var title = ""
    private var subject: String? = null
    private var text: String? = null
    private val images = ArrayList<Uri>()
    private val files = ArrayList<Uri>()

    fun title(title: String) = apply { this.title = title }
    fun subject(subject: String) = apply { this.subject = subject }
    fun text(text: String) = apply { this.text = text }
    fun images(uris: ArrayList<Uri>) = apply { images.addAll(uris) }
    fun files(uris: ArrayList<Uri>) = apply { files.addAll(uris) }

    fun share() {
        // Images come before files in the stream list.
        val streams = ArrayList(images + files)
        // Zero or one stream uses ACTION_SEND, and two or more switch to ACTION_SEND_MULTIPLE.
        val intent = Intent(if (streams.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
            type = when {
                streams.isEmpty() -> "text/plain"
                files.isEmpty() -> "image/*"
                images.isEmpty() && files.size == 1 -> "application/pdf"
                else -> "*/*"
            }
            subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            text?.let { putExtra(Intent.EXTRA_TEXT, it) }
            // Several streams go as a list, a single stream goes as one Uri extra, and no stream
            // adds no extra.
            if (streams.size > 1) putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
            else streams.firstOrNull()?.let { putExtra(Intent.EXTRA_STREAM, it) }
            // Lets the receiving app read the content Uris passed in the stream extra.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, title))
    }
}
