/*
 * Starts the machines through the web service and then moves to RememberActivity on success or to
 * ErrorApiActivity on failure. If the wallet is enabled and the top-up-success argument from
 * newInstance is true, a confirmation screen is shown first. Its start button either returns Home
 * for a wallet top-up that is not a cart order, or calls startMachines. The response listener
 * closes the host activity on both outcomes.
 */
package com.drasalia.android.londris.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.drasalia.android.londris.BaseFragmentHolderActivity
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.ErrorApiActivity
import com.drasalia.android.londris.HomeActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.RememberActivity
import com.drasalia.android.londris.StartMachinesActivity
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.bundleOf

class StartMachinesFragment : BaseFragment() {

    /**
     * This is read lazily from the arguments; missing arguments or a missing key both give false.
     */
    private val topUpSuccess by lazy { arguments?.getBoolean(StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS, false) ?: false }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_start_machines, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (MainApplication.instance.walletEnabled) {
            if (topUpSuccess) {
                (activity as BaseFragmentHolderActivity).setScreenTitle(translations.value.get("topup_succesful"))
                view.findViewById<TextView>(R.id.text).text = translations.value.get("topup_sucessful_description")
                view.findViewById<Button>(R.id.button_start).let {
                    it.text = translations.value.get("start")
                    it.setOnClickListener {
                        // A plain wallet top-up that is not a cart order goes to HomeActivity and
                        // closes this screen without starting any machines.
                        if (mainApplication.isWalletTopUp && mainApplication.isCartOrder.not())
                            activity?.run {
                                startActivity(Intent(this, HomeActivity::class.java))
                                finish()
                            }
                        else
                            startMachines()
                    }
                }
                // The return keeps startMachines from running until the user taps the button.
                view.findViewById<View>(R.id.progress_panel).visibility = View.GONE
                return
            }
        }
        startMachines()
    }

    private fun startMachines() {
        // Only these two flavors show the progress panel here; the safe calls cover the case where
        // the view is already gone, for example when this runs from a restart.
        if (BuildConfig.FLAVOR == "wgls21" || BuildConfig.FLAVOR == "wcc")
            view?.findViewById<View>(R.id.progress_panel)?.visibility = View.VISIBLE
        // The tracker is activated before the request is sent.
        stateTracker.requestActivation()
        webService.startMachines(StartMachinesResponseListener())
    }

    companion object {
        fun newInstance(topUpSuccess: Boolean) = StartMachinesFragment().apply {
            arguments = bundleOf(
                StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS to topUpSuccess
            )
        }
    }

    inner class StartMachinesResponseListener : AuthRequestResponseListener(mainApplication) {

        /**
         * A restart runs the whole startMachines again, including the progress panel and the
         * activation.
         */
        override fun onRestartRequest() {
            startMachines()
        }

        override fun onResponse(response: String) {
            // The base listener handles the response before the success flag is parsed.
            super.onResponse(response)
            if (ResponseParser.parseSuccess(response)) {
                activity?.run {
                    startActivity(Intent(this, RememberActivity::class.java))
                }
                // The host is finished so that back navigation does not return to this screen.
                activity?.finish()
            } else {
                val extras = mutableMapOf<String, Any>()
                // This boolean flag tells ErrorApiActivity that the failure came from starting
                // machines.
                extras[ErrorApiActivity.EXTRA_KEY_START_MACHINES_ERROR] = true
                activity?.run {
                    val intent = Intent(this, ErrorApiActivity::class.java).also { it.addExtras(extras) }
                    startActivity(intent)
                }
                activity?.finish()
            }
        }
    }
}
