package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.api.Translations
import com.drasalia.android.londris.webservice.WebService

open class BaseFragment : Fragment() {

    val mainApplication: MainApplication
        get() = MainApplication.getInstance()

    val translations: Lazy<Translations> = lazy { mainApplication.translations }

    /**
     * Requests sent through it are tagged with this fragment and cancelled when it is detached,
     * so no answer reaches a fragment that has left its screen.
     */
    val webService: WebService
        get() = mainApplication.webService.tagged(this)

    /**
     * Shows the view's progress_panel while any request is pending; requests often start in
     * onAttach, before the view exists, so the panel is set again once the view is restored.
     */
    val stateTracker = StateTracker()

    /**
     * The web service whose requests are tagged with tag, so cancelAll(tag) cancels them.
     */
    fun getWebService(tag: Any): WebService = mainApplication.webService.tagged(tag)

    override fun onDetach() {
        super.onDetach()
        mainApplication.webService.cancelAll(this)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        stateTracker.showState()
    }

    inner class StateTracker {
        private var pendingRequests = 0

        fun requestActivation() {
            pendingRequests++
            showState()
        }

        fun requestDeactivation() {
            if (pendingRequests > 0) pendingRequests--
            showState()
        }

        fun showState() {
            view?.findViewById<View>(R.id.progress_panel)?.visibility =
                if (pendingRequests > 0) View.VISIBLE else View.GONE
        }
    }
}
