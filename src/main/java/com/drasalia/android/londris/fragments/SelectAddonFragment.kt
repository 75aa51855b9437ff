/*
 * Shows the add-ons fetched from the web service for the machine given as name, and reports either
 * the tapped add-on or a skip to the host through AddonSelectListener. onAttach activates the
 * state tracker and starts the request. The response listener then fills the lazily built adapter
 * and deactivates the tracker, or skips the step at once when no add-ons come back. onCreateView
 * adds a header row to the list, and a click on it counts as a skip.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.AddonsListAdapter
import com.drasalia.android.londris.listeners.AddonSelectListener
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.parsers.ResponseParser

class SelectAddonFragment(val name: String) : MiniCartShowerFragment(showCart = true) {
    private val addonsListAdapter by lazy { AddonsListAdapter(requireContext(), arrayListOf()) }
    /**
     * The host context must implement AddonSelectListener. Because the cast runs lazily on first
     * use, a host without it fails with ClassCastException only when a click or response arrives.
     */
    private val addonSelectListener by lazy { context as AddonSelectListener }

    constructor() : this(name = "")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_addon, container, false).also { view ->
            view.findViewById<ListView>(R.id.list_addons).also { list ->
                list.addHeaderView(inflater.inflate(R.layout.item_addon_header, list, false))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseDrawerActivity).setToolbarTitle(translations.value.get("select_detergent"))

        view.findViewById<TextView>(R.id.machine_name).text = name

        view.findViewById<ListView>(R.id.list_addons).also { list ->
            list.adapter = addonsListAdapter

            // The header row has no item, so clicking it skips the addons
            list.setOnItemClickListener { adapterView, _, position, _ ->
                adapterView.getItemAtPosition(position)?.let {
                    // Any non-null item comes from addonsListAdapter, so the cast expects that
                    // adapter to hold only Addon objects.
                    val addon = it as Addon
                    addonSelectListener.onAddonSelected(addon)
                } ?: addonSelectListener.onSkipAddons()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        stateTracker.requestActivation()
        requestAddons()
    }

    private fun requestAddons() {
        webService.getAddons(GetAddonsResponseListener())
    }

    inner class GetAddonsResponseListener : AuthRequestResponseListener(mainApplication) {
        /**
         * Sends the same request again when the base listener asks for a restart. Each call
         * creates a new listener.
         */
        override fun onRestartRequest() {
            requestAddons()
        }

        override fun onResponse(response: String) {
            val addons = ResponseParser.parseAddons(response)
            // An empty result never reaches the adapter. The host is told to skip straight away,
            // and this branch does not call onDataLoaded or requestDeactivation.
            if (addons.isEmpty()) {
                addonSelectListener.onSkipAddons()
            } else {
                addonsListAdapter.addAll(addons)
                onDataLoaded()
                stateTracker.requestDeactivation()
            }
        }
    }
}
