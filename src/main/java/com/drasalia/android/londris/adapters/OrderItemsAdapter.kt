/*
 * Binds machines to item_machine rows, showing name, size, a tinted type icon and a footer whose
 * label, colour and remaining time follow the machine's state. Assigning items replaces the whole
 * list and, through the observable delegate, triggers notifyDataSetChanged; changing a list's
 * contents without reassigning it does not. getView draws the top of the row and then hands it to
 * initFooter, which resets the footer before picking one state branch.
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
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.util.TimeHelper
import kotlin.properties.Delegates

class OrderItemsAdapter(private val context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The callback fires on every assignment, even when the same list is assigned again.
     */
    var items: List<Machine> by Delegates.observable(emptyList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val item = getItem(position)
        val itemView = convertView ?: newView(inflater, container)

        itemView.findViewById<TextView>(R.id.number).text = item.name
        itemView.findViewById<TextView>(R.id.size).text = item.size
        itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
        itemView.findViewById<ImageView>(R.id.icon).setColorFilter(item.getTint(itemView.context), PorterDuff.Mode.SRC_ATOP)
        // Machines that are neither available nor reserved for the current user get the
        // machine_disabled colour over the icon; mutate() gives this row's drawable its own state,
        // so the filter does not spread to other drawables loaded from the same icon resource.
        if (!item.isAvailable && !item.isReservedForMe) {
            itemView.findViewById<ImageView>(R.id.icon).drawable?.mutate()?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.machine_disabled), PorterDuff.Mode.SRC_ATOP)
        }
        initFooter(itemView, item)
        return itemView
    }

    override fun getItem(position: Int) = items[position]
    override fun getCount() = items.size
    override fun getItemId(position: Int) = items[position].id

    /**
     * first throws NoSuchElementException when no machine has this id.
     */
    fun getItemById(id: Long): Machine {
        return items.first { it.id == id }
    }

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_machine, parent, false)
    }

    private fun initFooter(itemView: View, item: Machine) {
        val action = itemView.findViewById<TextView>(R.id.action_select)
        val timeLeftContainer = itemView.findViewById<View>(R.id.time_left_container)
        val timeLeftValue = itemView.findViewById<TextView>(R.id.time_left_value)

        // A recycled row starts again from the layout's label, colour and shown time.
        action.text = MainApplication.getInstance().translations["select"]
        action.setTextColor(ContextCompat.getColor(context, R.color.buttons_home))
        timeLeftContainer.visibility = View.VISIBLE

        // Branches are tested in order and only the first match applies: a broken machine shows
        // its status even if it is also busy or reserved, and a machine with both isReserved and
        // isReservedForMe true skips the next branch and lands in the reserved-for-me one with the
        // buttons_select colour.
        if (item.isBroken) {
            action.setTextColor(ContextCompat.getColor(context, R.color.text_dark_grey))
            action.text = item.statusName
        } else if (item.isBusy) {
            timeLeftValue.text = TimeHelper.formatTimeLeft(item.secLeft.toLong())
            action.setTextColor(ContextCompat.getColor(context, R.color.text_dark_grey))
            action.text = item.statusName

        } else if (item.isReserved && !item.isReservedForMe) {
            timeLeftValue.text = TimeHelper.formatTimeLeft(item.secLeft.toLong())
            action.setTextColor(ContextCompat.getColor(context, R.color.text_dark_grey))
            action.text = item.statusName

        } else if (item.isReservedForMe) {
            timeLeftValue.text = TimeHelper.formatTimeLeft(item.secLeft.toLong())
            action.text = item.statusName
            action.setTextColor(ContextCompat.getColor(context, R.color.buttons_select))

        } else if (item.hasExtraReservation || item.hasExtraReservationForMe) {
            timeLeftValue.text = item.extraReservationTime
            action.visibility = View.VISIBLE

        } else if (item.isAvailable) {
            action.visibility = View.VISIBLE
            if (BuildConfig.FLAVOR == "washplay") {
                timeLeftContainer.visibility = View.GONE
            } else {
                timeLeftContainer.visibility = View.INVISIBLE
            }
        } else {
            action.visibility = View.VISIBLE
            timeLeftValue.text = ":"
            timeLeftValue.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        }

        // Runs after the branches and can hide a time they just set: a busy machine with secLeft 0
        // still gets a formatted time, but its container is then removed (washplay) or made
        // invisible (other flavors).
        if (BuildConfig.FLAVOR == "washplay") {
            if (!item.showTimeLeft) {
                timeLeftContainer.visibility = View.GONE
            }
            if (item.secLeft == 0) {
                timeLeftContainer.visibility = View.GONE
            }
        } else {
            if (!item.showTimeLeft) {
                timeLeftContainer.visibility = View.INVISIBLE
            }
            if (item.secLeft == 0) {
                timeLeftContainer.visibility = View.INVISIBLE
            }
        }

    }
}
