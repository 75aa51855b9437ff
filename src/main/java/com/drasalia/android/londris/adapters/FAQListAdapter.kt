/*
 * Feeds an ExpandableListView with FAQ entries: each group is a header title, and its children are
 * the answer lines for that title. A group position resolves to a title through headerData, and
 * that title is the key into childrenData. Both properties call notifyDataSetChanged on
 * assignment. Every title in headerData must therefore have an entry in childrenData, or getChild
 * and getChildrenCount throw on the !!. Header rows are restyled on each bind according to their
 * expanded state.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.drasalia.android.londris.R
import kotlin.properties.Delegates

class FAQListAdapter(context: Context) : BaseExpandableListAdapter() {

    private val inflater = LayoutInflater.from(context)

    var headerData: List<String> by Delegates.observable(emptyList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    var childrenData: Map<String, List<String>> by Delegates.observable(emptyMap()) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun getGroupCount() = headerData.count()

    override fun getChild(groupPosition: Int, childPosition: Int): String {
        // For example, with headerData ["Pricing"] and childrenData {"Pricing": ["a", "b"]},
        // getChild(0, 1) returns "b".
        return childrenData[headerData[groupPosition]]!![childPosition]
    }

    /**
     * Child ids are only unique within a group; hasStableIds returns false, so the list does not
     * rely on them.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Recycled views are reused as they are, and only the text is overwritten.
        val view = convertView ?: inflateChildView()
        val item = getChild(groupPosition, childPosition)

        view.findViewById<TextView>(R.id.faq_content).text = item

        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return childrenData[headerData[groupPosition]]!!.count()
    }

    override fun getGroup(groupPosition: Int): String {
        return headerData[groupPosition]
    }

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val item = getGroup(groupPosition)
        val view = convertView ?: inflateHeaderView(parent)

        view.findViewById<TextView>(R.id.faq_header).text = item
        val indicator = view.findViewById<ImageView>(R.id.group_indicator)
        // The expanded header drops its bottom border so it joins its content visually, and the
        // arrow points down. A collapsed header keeps the border and shows the up arrow.
        if (isExpanded) {
            // Resource 0 clears the background, which is needed because a recycled view may still
            // carry the border.
            view.setBackgroundResource(0)
            indicator.setImageResource(R.drawable.ic_arrow_down)
        } else {
            view.setBackgroundResource(R.drawable.border_bottom)
            indicator.setImageResource(R.drawable.ic_arrow_up)
        }

        return view
    }

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    /* Private */

    private fun inflateHeaderView(parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_faq_title, parent, false)
    }

    private fun inflateChildView(): View {
        // Unlike header rows, child rows are inflated without a parent, so no parent is used to
        // generate the root's layout params.
        return inflater.inflate(R.layout.item_faq_content, null)
    }
}
