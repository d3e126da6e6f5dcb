package fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.ui.TitledFragment

/** A web page shown in the app (the payment page); its links open in it too. */
class WebPageFragment : Fragment(), TitledFragment {
    companion object {
        fun newInstance(url: String, title: String, zoomable: Boolean, javaScript: Boolean) = WebPageFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("title", title)
                putBoolean("zoomable", zoomable)
                putBoolean("javaScript", javaScript)
            }
        }
    }

    override fun isBackEnabled() = true

    override fun getTitle(): String = requireArguments().getString("title").orEmpty()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = requireArguments().getBoolean("javaScript")
            settings.builtInZoomControls = requireArguments().getBoolean("zoomable")
            webViewClient = WebViewClient()
            loadUrl(requireArguments().getString("url")!!)
        }
}
