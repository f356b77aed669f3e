/*
 * Shows a web page in a fragment whose root view is a WebView with JavaScript enabled, and leaves
 * once navigation reaches a close URL. create stores url, closeUrl and backToMain before the view
 * exists. onCreateView then installs a MyWebViewClient with those values and loads url. changeURL
 * replaces the client and the page on a live view. When a page starts whose URL contains closeUrl,
 * the client calls backToMainFragment or backPressed on the activity.
 */
package ru.talmefen.tadriver.nonmarket

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import ru.talmefen.tadriver.nonmarket.databinding.HtmlFormFragmentBinding

class HTMLFragment : Fragment() {
    private val binding get() = _binding!!
    private var _binding: HtmlFormFragmentBinding? = null
    private var url: String = ""
    private var closeUrl: String = ""
    private var backToMain: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding is kept after the first inflate, so a recreated view reuses the same
        // WebView.
        if (_binding == null)
            _binding = HtmlFormFragmentBinding.inflate(inflater, container, false)
        binding.root.settings.javaScriptEnabled = true
        // The cast requires the host activity to be a MainMaterialActivity.
        binding.root.webViewClient = MyWebViewClient(activity as MainMaterialActivity, closeUrl,
                backToMain)
        binding.root.webChromeClient = WebChromeClient()
        binding.root.loadUrl(url)
        return binding.root
    }

    /**
     * Throws if called before onCreateView, because binding is read as non-null.
     */
    fun changeURL(act: MainMaterialActivity ,url: String, closeUrl: String, backToMain: Boolean) {
        this.closeUrl = closeUrl
        this.backToMain = backToMain
        binding.root.webViewClient = MyWebViewClient(act, closeUrl, backToMain)
        this.url = url
        binding.root.loadUrl(url)
    }
    class MyWebViewClient(val activity: MainMaterialActivity, private val closeUrl: String,
                          private val backToMain: Boolean): WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Matching is by substring, so closeUrl "done" matches any URL containing "done"; an
            // empty closeUrl never closes.
            if ((closeUrl.isNotEmpty()) && url.contains(closeUrl)) {
                if (backToMain)
                    activity.backToMainFragment()
                else
                    activity.backPressed()
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }
    }
    companion object {
        fun create(url: String, closeUrl: String, backToMain: Boolean): HTMLFragment {
            val f = HTMLFragment()
            f.url = url
            f.closeUrl = closeUrl
            f.backToMain = backToMain
            return f
        }
        const val  STACK_NAME = "HTML_FRAGMENT"
    }

}
