/*
 * Lists washing programs in item_program rows with name, price, duration, temperature and
 * description. The adapter owns its programs list: addAll swaps the contents and notifies the
 * view, and getItem, getItemId and getCount read from that list by position.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.Program

class ProgramsListAdapter(context: Context) : BaseAdapter() {
    val programs = ArrayList<Program>()

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val resources: Resources = context.resources

    /**
     * Rewrites all five text fields of a reused row, so values from the previous program do not
     * stay visible.
     */
    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val itemView = convertView ?: newView(inflater, container)
        val item = getItem(position)

        val currencySymbol = resources.getString(R.string.currency_symbol)

        itemView.findViewById<TextView>(R.id.program_name).text = item.name
        // With the wgls21 flavor the price stands alone beside a star icon; otherwise a price of 3
        // is shown as "3", a space, then the currency_symbol string.
        if (BuildConfig.FLAVOR == "wgls21") {
            itemView.findViewById<TextView>(R.id.program_price).text = "${item.price}"
            itemView.findViewById<ImageView>(R.id.iv_program_star).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.program_price).text = "${item.price} $currencySymbol"
        }
        itemView.findViewById<TextView>(R.id.program_duration).text = "${item.duration}"
        itemView.findViewById<TextView>(R.id.program_temperature).text = "${item.temperature}"
        itemView.findViewById<TextView>(R.id.program_description).text = item.description

        // Only washstation21 tints the arrow, multiplying its pixels by colorPrimary.
        if (BuildConfig.FLAVOR == "washstation21") {
            itemView.findViewById<ImageView>(R.id.item_program_iv_arrow).setColorFilter(ContextCompat.getColor(container.context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY)
        }
        return itemView
    }

    override fun getItem(position: Int): Program = programs[position]
    override fun getItemId(position: Int): Long = programs[position].id
    override fun getCount(): Int = programs.size

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_program, parent, false)
    }

    /**
     * Copies the given items into the owned list after clearing it, so later changes to the
     * caller's list do not reach the adapter.
     */
    fun addAll(items: List<Program>) {
        programs.clear()
        programs.addAll(items)
        notifyDataSetChanged()
    }
}
