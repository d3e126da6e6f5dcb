/*
 * Shows a local PDF file in a fragment and, when allowed, offers a button to share it. newInstance
 * packs the path, title and share flag into arguments. onCreate reads them back, preferring the
 * saved state that onSaveInstanceState writes under the same keys, so the key names must stay
 * matched in all three places. onViewCreated loads the file into the PDF view and decides whether
 * the share button is shown, while onResume puts the title into the hosting activity's title view.
 * Sharing hands the file to other apps through a FileProvider content URI.
 */
package app.pdf

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import app.res.ViewIds
import theme.ThemeColors
import tools.ShareBuilder
import com.mirivia.app720.app.AppActivity
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.lessines.R
import java.io.File

class PdfViewFragment : Fragment() {

    private lateinit var pdfFileLocalPath: String
    private lateinit var title: String
    private var isSharable: Boolean = false
    /**
     * Host activity, cast once in onCreate; the fragment must be attached to an AppActivity or the
     * cast throws.
     */
    private lateinit var activity: AppActivity
    companion object{
        val TAG = "PdfViewFragment"
        private const val pdfFileLocalPathKey = "pdf_file_local_path"
        private const val titleKey = "title"
        private const val isSharableKey = "is_sharable"

        /**
         * Use this factory instead of the constructor, since onCreate needs all three values and
         * throws if the bundle or either string is missing.
         */
        fun newInstance(pdfFileLocalPath: String, isSharable: Boolean, title: String) =
            PdfViewFragment().apply {
                arguments = Bundle().apply {
                    putString(pdfFileLocalPathKey, pdfFileLocalPath)
                    putString(titleKey, title)
                    putBoolean(isSharableKey, isSharable)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        // Saved state wins over arguments after recreation; if both are null, the !! throws here.
        val bundle = (savedInstanceState ?: arguments)!!
        pdfFileLocalPath = bundle.getString(pdfFileLocalPathKey)!!
        title = bundle.getString(titleKey)!!
        isSharable = bundle.getBoolean(isSharableKey)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_pdfview, container, false)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(pdfFileLocalPathKey, pdfFileLocalPath)
        outState.putString(titleKey, title)
        outState.putBoolean(isSharableKey, isSharable)
    }

    override fun onResume() {
        super.onResume()

        // The view is looked up in the activity's layout, not the fragment's, and the title is
        // reapplied on every resume so it is set again each time the fragment returns to the
        // front.
        val titleTextView = activity.findViewById<TextView>(ViewIds.textViewTitle)
        titleTextView.text = title
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pdfFile = File(pdfFileLocalPath)
        // A missing file leaves the PDF view unloaded and hides the share button.
        if(pdfFile.exists()){
            val pdfView = requireView().findViewById<PDFView>(ViewIds.pdfView)
            pdfView.useBestQuality(true)

            // Vertical scrolling from the first page, with no password, no scroll handle and
            // annotations not rendered.
            pdfView.fromFile(pdfFile)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(false)
                .password(null)
                .scrollHandle(null)
                .load()

            // The share button becomes visible only when the file exists and sharing was allowed;
            // both other branches set it to GONE.
            if(isSharable){
                val fabSend = requireView().findViewById<FloatingActionButton>(ViewIds.fabSend)
                // mutate gives this button its own drawable state, so the tint does not reach
                // other users of the same drawable.
                val drawable = fabSend.drawable!!.mutate()
                // SRC_ATOP paints the theme's main colour over the icon's opaque pixels only,
                // keeping its shape.
                drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ThemeColors.mainColor(activity.appPreferences),
                    BlendModeCompat.SRC_ATOP
                )
                fabSend.visibility = FloatingActionButton.VISIBLE
                fabSend.setOnClickListener { sharePdfFile(this, pdfFile ,it) }
            }
            else{
                val fabSend = requireView().findViewById<FloatingActionButton>(ViewIds.fabSend)
                fabSend.visibility = FloatingActionButton.GONE
            }
        }
        else{
            val fabSend = requireView().findViewById<FloatingActionButton>(ViewIds.fabSend)
            fabSend.visibility = FloatingActionButton.GONE
        }
    }

    private fun sharePdfFile( fragment : PdfViewFragment, pdfFile: File, view: View){
        val activity = fragment.activity
        // The file is checked again at click time; if it is gone by then, the click does nothing.
        if(File(fragment.pdfFileLocalPath).exists()){
            ShareBuilder(activity)
                .title(activity.getString(R.string.share_with))
                .files(arrayListOf(FileProvider.getUriForFile(activity, "com.mirivia.lessines.fileprovider", pdfFile)))
                .share()
        }

    }
}
