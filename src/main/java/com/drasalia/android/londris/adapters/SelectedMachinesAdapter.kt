/*
 * Presents a list of machines, handed in at construction, in item_machine rows with a two-state
 * footer. getView fills in name, size and tinted icon and then calls initFooter. The items
 * property cannot be reassigned, so the adapter shows the list it was built with.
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
import com.drasalia.android.londris.util.TimeHelper

class SelectedMachinesAdapter(
    context: Context,
    val items: List<Machine>
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val item = getItem(position)
        val itemView = convertView ?: newView(inflater, container)

        itemView.findViewById<TextView>(R.id.number).text = item.name
        itemView.findViewById<TextView>(R.id.size).text = item.size
        itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
        itemView.findViewById<ImageView>(R.id.icon).setColorFilter(item.getTint(itemView.context), PorterDuff.Mode.SRC_ATOP)
        initFooter(itemView, item)

        return itemView
    }

    override fun getItem(position: Int) = items[position]
    override fun getCount() = items.size
    override fun getItemId(position: Int) = items[position].id

    /**
     * first throws NoSuchElementException when the id is absent.
     */
    fun getItemById(id: Long): Machine {
        return items.first { it.id == id }
    }

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_machine, parent, false)
    }

    /**
     * Both branches set the visibility of the action and of the time area, so a recycled row never
     * keeps the other state's layout.
     */
    private fun initFooter(itemView: View, item: Machine) {
        val action = itemView.findViewById<View>(R.id.action_select)
        val timeLeftContainer = itemView.findViewById<View>(R.id.time_left_container)
        val timeLeftValue = itemView.findViewById<TextView>(R.id.time_left_value)

        if (item.isAvailable) {
            action.visibility = View.VISIBLE
            timeLeftContainer.visibility = View.GONE
        } else {
            action.visibility = View.GONE
            timeLeftContainer.visibility = View.VISIBLE
            timeLeftValue.text = TimeHelper.formatTimeLeft(item.secLeft.toLong())
        }
    }
}
