/*
 * Backs a spinner of laundry locations. Assigning items refreshes the spinner, and item ids come
 * from each location's id. Drop-down rows reuse getView and add a bottom border on every row but
 * the last. The two lookup methods turn a location, or a location id, into the position the
 * spinner needs for selection.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.LaundryLocation
import kotlin.properties.Delegates

class LocationSpinnerAdapter(context: Context) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val resources = context.resources

    var items: List<LaundryLocation> by Delegates.observable(emptyList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = getView(position, convertView, parent)

        // For example, with three items, position 2 gives 3 == 3, so the last row has no divider.
        if (position + 1 == items.count()) {
            // Hide divider for last item
            view.setBackgroundResource(0)
        } else {
            view.setBackgroundResource(R.drawable.border_bottom)
        }

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: newView(inflater, parent)

        val locationText: TextView = view.findViewById(R.id.location_text)
        // The dimension is already in pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        locationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.medium_text))
        locationText.includeFontPadding = true
        locationText.text = items[position].name

        return view
    }

    override fun getCount() = items.count()

    override fun isEmpty() = items.isEmpty()

    override fun getItem(index: Int): LaundryLocation = items[index]

    /**
     * Uses the location's own id rather than its position.
     */
    override fun getItemId(index: Int) = items[index].id

    /**
     * indexOf compares with equals, so the result depends on how LaundryLocation defines equality,
     * and a location that is not in the list gives -1.
     */
    fun getPosition(location: LaundryLocation) = items.indexOf(location)

    /**
     * Matches on id alone and returns the first hit, or -1 if none matches. The return inside the
     * inline forEachIndexed exits this method.
     */
    fun getPositionById(id: Long): Int {
        items.forEachIndexed { index, location ->
            if (location.id == id) {
                return index
            }
        }

        return -1
    }

    /* Private */

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_location, parent, false)
    }
}
