/*
 * Loads a redirect URL, passed in through the fragment arguments, into a WebView with JavaScript
 * and DOM storage turned on. The custom WebViewClient only logs SSL errors and page start and
 * finish, then falls back to the default handling. On detach the fragment passes itself to the web
 * service's cancelAll and clears the handler queue.
 */
package com.drasalia.android.londris.fragments

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.util.bundleOf
import com.drasalia.android.londris.util.logError

class ExternalLockersFragment : BaseFragment() {

    companion object {
        private const val TAG = "ExternalLockersFragment"

        fun newInstance(redirectUrl: String): ExternalLockersFragment {
            val fragment = ExternalLockersFragment()
            fragment.arguments = bundleOf("redirectUrl" to redirectUrl)
            return fragment
        }
    }

    private val handler: Handler = Handler()

    private val redirectUrl: String by lazy {
        // Falls back to an empty string when the fragment was created without arguments.
        arguments?.getString("redirectUrl") ?: ""
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDetach() {
        super.onDetach()
        getWebService(this).cancelAll(this)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_external_lockers, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webView = view.findViewById<WebView>(R.id.webview)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                logError("Received SSL error:")
                // The default WebViewClient handling cancels the load on an SSL error, so the page
                // does not load and only the log line is added here.
                super.onReceivedSslError(view, handler, error)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                log("onPageStarted() url=$url")
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                log("onPageFinished() url=$url")
                super.onPageFinished(view, url)
            }
        }
        // Both settings are applied before loadUrl, so the first page already runs with scripts
        // and DOM storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true // enable HTML local storage for HTML5
        webView.loadUrl(redirectUrl)
    }

    private fun log(msg: String) {
        // Page events are logged at error level, but only in debug builds.
        if (BuildConfig.DEBUG_MODE) {
            Log.e(TAG, msg)
        }
    }
}
