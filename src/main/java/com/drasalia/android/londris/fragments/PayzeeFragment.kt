/*
 * Hosts a web payment page in a WebView while polling the server for the payment's outcome. The
 * page URL comes from the arguments set by newInstance. Navigation to non-web URL schemes is
 * intercepted and handed to another app, a fallback URL or a store listing. Polling runs through
 * the handler: onResume posts one status request after a delay, and the response listener either
 * opens the success or error screen and finishes the activity, or posts the next request. onPause
 * and onDetach cancel the request in flight and any posted callbacks, so polling runs only while
 * the fragment is resumed.
 */
package com.drasalia.android.londris.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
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
import com.drasalia.android.londris.ErrorApiActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.PayzeeActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.StartMachinesActivity
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.PayzeeResponseParser
import com.drasalia.android.londris.util.bundleOf
import com.drasalia.android.londris.util.logError

class PayzeeFragment : BaseFragment() {

    /**
     * Milliseconds between status polls, so the first request goes out 3 seconds after onResume
     * and each retry another 3 seconds after the previous reply.
     */
    private val requestDelay = 3000L
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the posted poll runs on that thread.
     */
    private val handler: Handler = Handler()

    /**
     * Falls back to an empty string when the fragment was created without the URL argument.
     */
    private val url: String by lazy { arguments?.getString(PayzeeActivity.EXTRA_KEY_URL) ?: "" }

    companion object {

        private val TAG = "PayzeeFragment"

        /**
         * Storing the URL in the arguments bundle lets the framework restore it when it recreates
         * the fragment.
         */
        fun newInstance(url: String): PayzeeFragment {
            val fragment = PayzeeFragment()
            fragment.arguments = bundleOf(PayzeeActivity.EXTRA_KEY_URL to url)
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()
        getPaymentStatusDelayed()
    }

    override fun onPause() {
        super.onPause()
        // A status request still in flight would schedule another poll beside the one onResume starts.
        webService.cancelAll(this)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDetach() {
        super.onDetach()
        // Detaching stops polling as well, so no reply reaches a listener whose fragment has no
        // activity.
        webService.cancelAll(this)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payzee, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webView: WebView = view.findViewById(R.id.webview)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                logError("Received SSL error:")
                if (error == null) {
                    super.onReceivedSslError(view, handler, error)
                } else if (error.primaryError == SslError.SSL_UNTRUSTED &&
                    error.url == "https://acs-web-test.firstdata.lv/mdpayacsnew/pareq") {
                    logError(error.url)
                    handler?.proceed()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                log("onPageStarted() url=$url")
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                log("onPageFinished() url=$url")
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                log("shouldOverrideUrlLoading() url=$url")

                // A null URL skips this block and gets the default handling below.
                url?.let { actualUrl ->
                    // Non-web schemes (e.g. intent://) are handed off to an installed app, a fallback URL or the store
                    if (!actualUrl.startsWith("http://") && !actualUrl.startsWith("https://")) {

                        val urlForWebParsing =
                                if (actualUrl.contains("http://")) actualUrl.replace("intent://", "http://")
                                else actualUrl.replace("intent://", "https://")

                        val webUri = Uri.parse(urlForWebParsing)
                        val intentUri = Uri.parse(actualUrl)

                        val packageManager: PackageManager? = activity?.packageManager
                        try {

                            val intent = Intent(Intent.ACTION_VIEW, webUri)
                            // parseUri reads the package= part of the intent URI; with no package
                            // the first attempt is skipped and control goes to the
                            // browsable-intent attempt.
                            val targetPackage: String? = Intent.parseUri(actualUrl, Intent.URI_INTENT_SCHEME).getPackage()

                            if (targetPackage != null) {
                                intent.`package` = targetPackage

                                // resolveActivity returns null when no installed activity in that
                                // package handles the view intent, so the app is started only if
                                // it exists.
                                if (packageManager?.let { intent.resolveActivity(it) } != null) {
                                    activity?.startActivity(intent)
                                    return true
                                }
                            }
                        } catch (e: Exception) {
                            if (BuildConfig.DEBUG_MODE) {
                                e.printStackTrace()
                            }
                        }
                        try {

                            val browsableIntent = Intent.parseUri(actualUrl, Intent.URI_INTENT_SCHEME)
                            browsableIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector leaves resolution to action, data,
                            // category and package, so the URI cannot name an exact component to
                            // start.
                            browsableIntent.component = null
                            browsableIntent.selector = null

                            // Each query parameter becomes a string extra, e.g. "?ref=7&lang=en"
                            // adds extras ref="7" and lang="en"; an opaque URI throws here and is
                            // caught below.
                            val keys = intentUri.queryParameterNames
                            if (keys.isNotEmpty()) {
                                val keyIterator = keys.iterator()
                                while (keyIterator.hasNext()) {
                                    val key = keyIterator.next()
                                    val value = intentUri.getQueryParameter(key)
                                    browsableIntent.putExtra(key, value)
                                }
                            }

                            if (packageManager?.let { browsableIntent.resolveActivity(it) } != null) {
                                activity?.startActivity(browsableIntent)
                                return true
                            }

                            // parseUri turns an "S.browser_fallback_url=..." entry into a string
                            // extra, and that page is then loaded in the same WebView.
                            val fallbackUrl = browsableIntent.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                view?.loadUrl(fallbackUrl)
                                return true
                            }

                            // As a last step the store listing for the intent's package is opened
                            // if something can handle market URIs.
                            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=${browsableIntent.`package`}"))
                            if (packageManager?.let { intent.resolveActivity(it) } != null) {
                                activity?.startActivity(intent)
                                return true
                            }
                        } catch (e: Exception) {
                            if (BuildConfig.DEBUG_MODE) {
                                e.printStackTrace()
                            }
                        }
                        // Non-web URLs are always reported as handled, even when no step
                        // succeeded, so the WebView never tries to load them itself.
                        return true
                    }
                }

                // http and https URLs go to the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        // The payment page's scripts need JavaScript and DOM storage to run.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        if ("swuk" == "prima") {
            webView.setInitialScale(1)
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webView.isScrollbarFadingEnabled = true
        }
        webView.loadUrl(url)
    }

    /**
     * Each call posts exactly one delayed request; the next is scheduled only from the listener,
     * keeping a single poll chain per resume.
     */
    private fun getPaymentStatusDelayed() {
        handler.postDelayed({
            webService.getPayzeeStatus(this, GetPaymentStatusResponseListener())
        }, requestDelay)
    }

    inner class GetPaymentStatusResponseListener : AuthRequestResponseListener(mainApplication) {

        /**
         * When the base listener asks for a restart, polling resumes after the normal delay rather
         * than at once.
         */
        override fun onRestartRequest() = getPaymentStatusDelayed()

        override fun onResponse(response: String) {
            super.onResponse(response)

            // The reply is checked for success first, then for failure; a reply matching neither
            // counts as still pending and triggers another poll.
            if (PayzeeResponseParser.parsePaymentStatusSuccess(response)) {

                val extras: MutableMap<String, Boolean> = mutableMapOf()
                // The top-up flag is true only when both the wallet is enabled and this payment is
                // a wallet top-up, e.g. enabled with isWalletTopUp false gives false.
                extras[StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS] =
                        MainApplication.instance.walletEnabled && MainApplication.instance.isWalletTopUp

                activity?.let {
                    val intent = Intent(it, StartMachinesActivity::class.java)
                    intent.addExtras(extras)
                    it.startActivity(intent)
                }
                // Finishing the host removes the payment screen from the back stack; when the
                // fragment has no activity, neither the start nor the finish happens.
                activity?.finish()
            } else if (PayzeeResponseParser.parsePaymentStatusFailure(response)) {

                val extras: MutableMap<String, Boolean> = mutableMapOf()
                extras[ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR] = true

                activity?.let {
                    val intent = Intent(it, ErrorApiActivity::class.java)
                    intent.addExtras(extras)
                    it.startActivity(intent)
                }
                activity?.finish()
            } else {
                getPaymentStatusDelayed()
            }
        }
    }

    private fun log(msg: String) {
        if (BuildConfig.DEBUG_MODE) {
            // Messages are logged at error level, and only in debug-mode builds.
            Log.e(TAG, msg)
        }
    }
}
