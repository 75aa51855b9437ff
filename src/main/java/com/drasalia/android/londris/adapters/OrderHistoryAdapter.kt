/*
 * Feeds a list view with past orders, one item_history row each, showing date, location and price.
 * The adapter works on the caller's mutable list directly: addAll replaces that list's contents
 * and notifies the view, and getItem, getItemId and getCount all read from the same list by
 * position.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.fragments.OrderHistoryFragment

class OrderHistoryAdapter(
    context: Context,
    val items: MutableList<OrderHistoryFragment.OrderHistoryItem>
) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val resources: Resources = context.resources

    /**
     * Reuses convertView when given, otherwise inflates a new row, then rewrites each text field
     * so a recycled row shows only the current order.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val itemView = convertView ?: newView(inflater, parent)

        val currencySymbol = resources.getString(R.string.currency_symbol)

        itemView.findViewById<TextView>(R.id.date).text = item.date
        itemView.findViewById<TextView>(R.id.location_name).text = item.location
        // In the wgls21 flavor the price stands alone beside a star icon; otherwise a price of 3
        // shows as "3", a space, then the currency_symbol string.
        if (BuildConfig.FLAVOR == "wgls21") {
            itemView.findViewById<TextView>(R.id.location_total_price).text = "${item.price}"
            itemView.findViewById<ImageView>(R.id.iv_history_star).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.location_total_price).text = "${item.price} $currencySymbol"
        }
        return itemView
    }

    fun getItemById(id: Long): OrderHistoryFragment.OrderHistoryItem {
        return items.first { it.id == id }
    }

    /**
     * Because clear() runs first, size is 0 when addAll is called, so the new items fill the list
     * from index 0, and the caller's list object changes too.
     */
    fun addAll(newItems: List<OrderHistoryFragment.OrderHistoryItem>) {
        this.items.apply {
            clear()
            addAll(size, newItems)
        }
        notifyDataSetChanged()
    }

    override fun getItem(position: Int) = items[position]
    override fun getCount() = items.size
    override fun getItemId(position: Int) = items[position].id

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_history, parent, false)
    }
}
