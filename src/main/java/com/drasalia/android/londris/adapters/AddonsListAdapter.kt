/*
 * Binds a mutable list of Addon models to item_addon rows for an AdapterView, showing name, price
 * and description. getView reuses a recycled convertView when one is passed and inflates a new row
 * only otherwise. addAll swaps the contents of the same backing list in place and then asks the
 * view to redraw.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.Addon

/**
 * The list passed in is the one that addAll clears and refills, so any caller holding it sees
 * those changes.
 */
class AddonsListAdapter(context: Context, val addons: MutableList<Addon>) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: newView(inflater, parent)

        val currencySymbol = view.resources.getString(R.string.currency_symbol)

        val addon = addons[position]

        view.findViewById<TextView>(R.id.addon_name).text = addon.name
        // The wgls21 flavor shows the price as a bare number beside a star icon; other flavors
        // append the currency symbol, so a price of 5 reads as 5, a space, then the symbol.
        if(BuildConfig.FLAVOR == "wgls21"){
            view.findViewById<ImageView>(R.id.iv_addon_star).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.addon_price).text = addon.price.toString()
        }else{
            view.findViewById<TextView>(R.id.addon_price).text = "${addon.price} $currencySymbol"
        }
        view.findViewById<TextView>(R.id.addon_description).text = addon.description

        return view

    }

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_addon, parent, false)
    }

    override fun getItem(position: Int) = addons[position]

    /**
     * Row ids come from the model id, so an id stays with its addon when positions shift.
     */
    override fun getItemId(position: Int) = addons[position].id

    override fun getCount() = addons.size

    fun addAll(items: List<Addon>) {
        addons.clear()
        addons.addAll(items)
        notifyDataSetChanged()
    }

}
