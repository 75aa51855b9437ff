/*
 * Shows machines in a list, each row with name, size, a tinted icon and a footer with a time
 * value. The footer shows one of three things: an extra reservation time for the user, the seconds
 * left, or nothing. Reservation strings are parsed with one full timestamp format and printed
 * again in a shorter form. Assigning a new list to items redraws the list at once.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.util.TimeHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.properties.Delegates

class BookingItemsAdapter(context: Context) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    /**
     * One vertical padding value, read once from resources, is applied above and below every row's
     * icon.
     */
    private val iconPaddingVertical = context.resources.getDimensionPixelSize(R.dimen.content_spacing)

    /**
     * The three formats use the default locale. The first parses stored reservation strings, and
     * the other two print parts of the parsed time.
     */
    private val sdfReservationTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val sdfReservationMonthDay = SimpleDateFormat("MM dd", Locale.getDefault())
    private val sdfReservationHourMinute = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Only assigning a new list redraws the view, because the property holds a read-only List and
     * nothing here changes its contents.
     */
    var items by Delegates.observable(emptyList<Machine>()) { _, _, _ -> notifyDataSetChanged() }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val machine = items[position]

        val view = convertView ?: newView(inflater, parent)

        view.findViewById<TextView>(R.id.number).text = machine.name
        view.findViewById<TextView>(R.id.size).text = machine.size

        view.findViewById<LinearLayout>(R.id.icon_container)
                .setPadding(0, iconPaddingVertical, 0, iconPaddingVertical)

        view.findViewById<ImageView>(R.id.icon).setImageResource(machine.icon)
        view.findViewById<ImageView>(R.id.icon).setColorFilter(machine.getTint(view.context), PorterDuff.Mode.SRC_ATOP)

        // The icon is greyed only when the machine is neither free nor reserved for the current
        // user. A machine reserved for the user keeps its normal tint.
        if (!machine.isAvailable && !machine.isReservedForMe) {

            // mutate gives this icon its own drawable state, so the grey filter does not carry
            // over to other users of the same resource.
            view.findViewById<ImageView>(R.id.icon).drawable
                    ?.mutate()
                    ?.setColorFilter(ContextCompat.getColor(view.context, R.color.machine_disabled), PorterDuff.Mode.SRC_ATOP)
        }

        initFooter(view, machine)

        return view

    }

    private fun initFooter(itemView: View, item: Machine) {

        val actionSelect = itemView.findViewById<View>(R.id.action_select)
        val timeLeftContainer = itemView.findViewById<View>(R.id.time_left_container)
        val timeLeftValue = itemView.findViewById<TextView>(R.id.time_left_value)

        // The select action is hidden on every row, and the time container starts visible until
        // the checks below decide otherwise.
        actionSelect.visibility = View.GONE
        timeLeftContainer.visibility = View.VISIBLE

        // An extra reservation takes priority over time left, and a broken machine never shows its
        // seconds left.
        if (item.hasExtraReservationForMe) {

            timeLeftValue.text = getHourAndMinutes(item.extraReservationTime)

        } else if (item.showTimeLeft && !item.isBroken) {

            timeLeftValue.text = TimeHelper.formatTimeLeft(item.secLeft.toLong())

        } else {
            // INVISIBLE, not GONE, keeps the footer's space, so rows without a time keep the same
            // height.
            timeLeftContainer.visibility = View.INVISIBLE
        }
    }

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_machine, parent, false)
    }

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int): Long = items[position].id

    override fun getCount() = items.size

    @Suppress("unused")
    fun getItemById(id: Long) = items.first { it.id == id }

    /**
     * Returns an empty string when the text does not match the parse format, because the exception
     * is caught and date stays null.
     */
    fun getMonthAndDay(reservationTime: String): String {
        var date: Date? = null
        try {
            date = sdfReservationTime.parse(reservationTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (date != null) {
            val calendar = GregorianCalendar.getInstance()
            calendar.time = date
            return sdfReservationMonthDay.format(calendar.time)
        }

        return ""
    }

    /**
     * A reservation string whose time part is 14:05:00 comes back as 14:05. An unparsable string
     * gives an empty string.
     */
    fun getHourAndMinutes(reservationTime: String): String {
        var date: Date? = null
        try {
            date = sdfReservationTime.parse(reservationTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (date != null) {
            val calendar = GregorianCalendar.getInstance()
            calendar.time = date
            return sdfReservationHourMinute.format(calendar.time)
        }

        return ""
    }

}
