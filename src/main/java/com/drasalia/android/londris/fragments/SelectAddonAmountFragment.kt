/*
 * Lets the user choose an amount of 1, 2 or 3 for one add-on and posts that choice. Each amount
 * view gets a click listener holding its number. A click posts the add-on id with that amount. On
 * a successful reply, PostAddonListener tells the AddonSelectListener host; otherwise it shows an
 * error and releases the state tracker. The constant comparisons in onAttach and onCreateView
 * choose between posting amount 1 at once with no view and showing the amount screen.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.AddonSelectListener
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper

class SelectAddonAmountFragment(val addon: Addon) : MiniCartShowerFragment(true) {

    /**
     * The platform re-creates fragments through a no-argument constructor; that path gets a
     * default Addon() instead of the one first passed in.
     */
    constructor() : this(Addon())

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fixed build-time comparison; false in this build, so the amount screen is used
        if ("swuk" == "wgls21") {
            postAddon(1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Same constant comparison as in onAttach; when it is false, the amount layout is
        // inflated.
        return if ("swuk" == "wgls21") {
            null
        } else {
            inflater.inflate(R.layout.fragment_select_addon_amount, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseDrawerActivity).setToolbarTitle(translations.value.get("select_amount"))

        view.findViewById<TextView>(R.id.addon_name).text = addon.name

        view.findViewById<View>(R.id.amount_1_container).setOnClickListener(AmountClickListener(1))
        view.findViewById<View>(R.id.amount_2_container).setOnClickListener(AmountClickListener(2))
        view.findViewById<View>(R.id.amount_3_container).setOnClickListener(AmountClickListener(3))

        onDataLoaded()
    }

    private fun postAddon(amount: Int) {
        val listener = PostAddonListener(amount)
        webService.postSelectedAddon(addon.id, amount, listener)
    }

    inner class AmountClickListener(private val amount: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            postAddon(amount)
        }
    }

    /**
     * Keeps the amount, so a restarted request resends the same choice.
     */
    inner class PostAddonListener(private val amount: Int) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            postAddon(amount)
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            // On success the host must implement AddonSelectListener, or the cast throws.
            if (ResponseParser.parseSuccess(response)) {
                (context as AddonSelectListener).onAmountSelected()
            } else {
                context?.let {
                    ToastHelper.show(it, translations.value.get("error_select_addon"))
                }

                // Released only on failure; on success, control passes to the host's
                // onAmountSelected.
                stateTracker.requestDeactivation()
            }
        }
    }
}
