/*
 * Builds the start/loading screen and lets its host StartActivity switch it between loading, retry
 * and "new app" states. onCreateView finds the views, wires the retry button to the host's
 * retryLoading and wires the new-app button to open a store listing, then applies flavor-specific
 * visibility. The host later calls showRetry or showNewAppButton, and tapping retry calls
 * showLoading to undo showRetry.
 */
package com.drasalia.android.londris.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.StartActivity

class StartFragment: BaseFragment() {

    /**
     * These view references are null until onCreateView runs, so the public show methods quietly
     * do nothing if they are called before that.
     */
    var retry: View? = null
    var retryWrapper: View? = null
    var deprecatedRetry: View? = null
    var newApp: View? = null
    var logo: View? = null
    var loadingIcon: View? = null
    var footer: View? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_loading_screen, parent, false)

        retry = view.findViewById(R.id.retry)
        // The retry wrapper is hidden first so the button cannot be tapped again while the reload
        // runs; the cast requires the host to be StartActivity.
        retry?.setOnClickListener {
            showLoading()
            (activity as StartActivity).retryLoading()
        }
        retryWrapper = view.findViewById(R.id.w_retry)
        deprecatedRetry = view.findViewById(R.id.deprecated_retry)
        newApp = view.findViewById(R.id.newApp)
        newApp?.setOnClickListener {
            val appId = (activity as StartActivity).uri
            try {
                // The market scheme opens the installed store app; if no app handles it, the catch
                // falls back to the web listing for the same id.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=$appId")))
            }
        }
        logo = view.findViewById(R.id.drawer_logo)
        loadingIcon = view.findViewById(R.id.loadingIcon)
        footer = view.findViewById(R.id.footer)

        // This runs after every lookup so the flavor rules act on views that were actually found.
        updateItemsVisibility()
        return view
    }

    private fun updateItemsVisibility() {
        // Flavors not named here keep the visibility set in the layout.
        if (BuildConfig.FLAVOR == "washstation21" || BuildConfig.FLAVOR == "laundromat") {
            logo?.visibility = View.GONE
            loadingIcon?.visibility = View.GONE
        }else if(BuildConfig.FLAVOR == "washin" || BuildConfig.FLAVOR == "washin21"){
            logo?.visibility = View.GONE
            loadingIcon?.visibility = View.VISIBLE
        }
    }

    fun showRetry() {
        retryWrapper?.visibility = View.VISIBLE
        // For laundromat, the loading icon's visibility is left as it was when retry is shown.
        if (BuildConfig.FLAVOR != "laundromat") {
            loadingIcon?.visibility = View.GONE
        }
    }

    fun showNewAppButton() {
        logo?.visibility = View.GONE
        loadingIcon?.visibility = View.GONE
        deprecatedRetry?.visibility = View.VISIBLE
    }

    private fun showLoading() {
        retryWrapper?.visibility = View.GONE
        // This matches updateItemsVisibility: these two flavors never get the loading icon made
        // visible again.
        if (BuildConfig.FLAVOR != "laundromat" && BuildConfig.FLAVOR != "washstation21") {
            loadingIcon?.visibility = View.VISIBLE
        }
    }
}
