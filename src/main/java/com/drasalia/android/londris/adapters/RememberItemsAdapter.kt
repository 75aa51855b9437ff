/*
 * Shows machines in item_remember rows with only a name, a size and a tinted icon. Assigning items
 * replaces the list and notifies the view through the observable delegate, and the position-based
 * lookups read from whichever list was assigned last.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.Machine
import kotlin.properties.Delegates

class RememberItemsAdapter(context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    var items: List<Machine> by Delegates.observable(emptyList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    /**
     * Each field is rewritten for the current machine, so a recycled row keeps nothing from its
     * earlier item; the icon tint comes from the machine's getTint.
     */
    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val item = getItem(position)
        val itemView = convertView ?: newView(inflater, container)
        itemView.findViewById<TextView>(R.id.number).text = item.name
        itemView.findViewById<TextView>(R.id.size).text = item.size
        itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
        itemView.findViewById<ImageView>(R.id.icon).setColorFilter(item.getTint(itemView.context), PorterDuff.Mode.SRC_ATOP)

        return itemView
    }


    override fun getItem(position: Int) = items[position]
    override fun getCount() = items.size
    override fun getItemId(position: Int) = items[position].id

    /**
     * first throws NoSuchElementException if no machine has this id.
     */
    fun getItemById(id: Long): Machine {
        return items.first { it.id == id }
    }

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_remember, parent, false)
    }
}
