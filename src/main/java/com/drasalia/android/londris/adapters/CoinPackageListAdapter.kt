/*
 * Binds coin packages to an AdapterView, reusing the addon row layout for name, price and
 * description. The price always shows with a space and the currency symbol, and the layout's star
 * icon is left untouched. addAll replaces the contents of the constructor's list in place and
 * triggers a redraw.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.CoinPackage

class CoinPackageListAdapter(context: Context, val coinPackages: MutableList<CoinPackage>) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: newView(inflater, parent)

        val currencySymbol = view.resources.getString(R.string.currency_symbol)

        val coinPackage = coinPackages[position]

        view.findViewById<TextView>(R.id.addon_name).text = coinPackage.name
        // A price of 10 is shown as 10, a space, then the symbol, whatever the flavor.
        view.findViewById<TextView>(R.id.addon_price).text = "${coinPackage.price} $currencySymbol"
        view.findViewById<TextView>(R.id.addon_description).text = coinPackage.description

        return view

    }

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_addon, parent, false)
    }

    override fun getItem(position: Int) = coinPackages[position]

    /**
     * Row ids come from the package id, not the position.
     */
    override fun getItemId(position: Int) = coinPackages[position].id

    override fun getCount() = coinPackages.size

    fun addAll(items: List<CoinPackage>) {
        coinPackages.clear()
        coinPackages.addAll(items)
        notifyDataSetChanged()
    }

}
