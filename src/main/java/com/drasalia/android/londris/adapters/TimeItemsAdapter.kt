/*
 * Backs a grid of bookable hours. setItems replaces the list and refreshes the grid, and
 * setSelectedReservationHour records which hour is highlighted. getView reuses item views and
 * styles each one as selected, available or unavailable.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.BookingHours

/**
 * The bookable hours of the extended reservation grid. The selected hour is filled, unavailable
 * hours are grey and struck through.
 */
class TimeItemsAdapter(private val context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var items: List<BookingHours> = emptyList()

    /**
     * Compared with BookingHours.getReservationHour(); null marks no hour.
     */
    private var selectedReservationHour: String? = null

    fun setItems(items: List<BookingHours>) {
        this.items = items
        notifyDataSetChanged()
    }

    /**
     * Does not refresh the grid; the caller must call setItems or notifyDataSetChanged before the
     * change shows.
     */
    fun setSelectedReservationHour(hour: String?) {
        selectedReservationHour = hour
    }

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val item = getItem(position)
        val itemView = convertView ?: inflater.inflate(R.layout.item_time, container, false)
        val text = itemView.findViewById<TextView>(R.id.item_time_text)
        text.text = item.getFormattedReservationHour()

        // An unavailable hour is never shown as selected, even when its hour string matches.
        val selected = item.isAvailable && item.getReservationHour() == selectedReservationHour
        itemView.isSelected = selected
        when {
            selected -> {
                text.setBackgroundColor(ContextCompat.getColor(context, R.color.buttons_select))
                text.setTextColor(ContextCompat.getColor(context, R.color.white))
            }
            item.isAvailable -> {
                text.setBackgroundColor(Color.TRANSPARENT)
                text.setTextColor(ContextCompat.getColor(context, R.color.text_dark_grey))
            }
            else -> {
                text.setBackgroundColor(Color.TRANSPARENT)
                text.setTextColor(ContextCompat.getColor(context, R.color.machine_disabled))
            }
        }
        // The flag is cleared explicitly because a reused view may still carry the strike-through
        // from an unavailable row.
        text.paintFlags = if (item.isAvailable) text.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            else text.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        return itemView
    }

    override fun getItem(position: Int) = items[position]
    override fun getCount() = items.size
    /**
     * Ids are positions, so they are not stable across setItems.
     */
    override fun getItemId(position: Int) = position.toLong()
}
