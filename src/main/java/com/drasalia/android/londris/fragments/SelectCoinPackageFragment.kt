/*
 * Shows the coin packages fetched from the web service and passes the tapped package to the host
 * through CoinPackageSelectListener. onAttach activates the state tracker and starts the request.
 * The response listener fills the lazily built adapter and then deactivates the tracker. This step
 * hides the mini cart (showCart = false) and, unlike the add-on step, has no header row and no way
 * to skip.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.CoinPackageListAdapter
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.CoinPackageSelectListener
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.parsers.ResponseParser

class SelectCoinPackageFragment(val name: String): MiniCartShowerFragment(showCart = false) {
    private val coinPackageListAdapter by lazy { CoinPackageListAdapter(requireContext(), arrayListOf())  }
    /**
     * The host context must implement CoinPackageSelectListener. The cast runs lazily, so a wrong
     * host fails only on the first click.
     */
    private val coinPackageSelectListener by lazy { context as CoinPackageSelectListener }

    constructor() : this(name = "")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_coin_package, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseDrawerActivity).setToolbarTitle(translations.value.get("select_coin_package"))

        view.findViewById<ListView>(R.id.list_coin_packages).also { list ->
            list.adapter = coinPackageListAdapter

            list.setOnItemClickListener { adapterView, _, position, _ ->
                adapterView.getItemAtPosition(position).let {
                    val coinPackage = it as CoinPackage
                    coinPackageSelectListener.onCoinPackageSelected(coinPackage)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        stateTracker.requestActivation()
        requestCoinPackages()
    }

    private fun requestCoinPackages() {
        webService.getCoinPackages(GetCoinPackagesResponseListener())
    }

    inner class GetCoinPackagesResponseListener : AuthRequestResponseListener(mainApplication) {
        /**
         * Sends the same request again through a new listener when the base listener asks for a
         * restart.
         */
        override fun onRestartRequest() {
            requestCoinPackages()
        }

        override fun onResponse(response: String) {
            val coinPackages = ResponseParser.parseCoinPackages(response)
            // addAll replaces what the adapter holds. An empty result leaves the list empty, and
            // unlike the addon step there is no skip path.
            coinPackageListAdapter.addAll(coinPackages)

            // Deactivation runs on every response, including one that yields zero packages.
            stateTracker.requestDeactivation()
        }
    }
}
