/*
 * Fetches FAQ entries as soon as the fragment attaches and shows them as questions that expand to
 * their answers. The request runs while the view is still being created. The lazy adapter is
 * shared by onViewCreated and the response listener, so data lands in the same adapter whether it
 * arrives before or after the list is set up.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.Toast
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.FAQListAdapter
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser

class FAQFragment : BaseFragment() {

    private val listAdapter: FAQListAdapter by lazy {
        // Needs an attached context, and both users run only after onAttach.
        FAQListAdapter(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_faq, parent, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        webService.getFAQ(FAQResponseListener())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ExpandableListView>(R.id.expandable_list).apply {
            setDivider(null)
            setAdapter(listAdapter)
        }
    }

    inner class FAQResponseListener : ResponseListener<String> {

        override fun onResponse(response: String) {
            val data = ResponseParser.parseFAQItems(response)
            listAdapter.headerData = data.map { it.question }
            // A repeated question appears twice in headerData, but the map keeps only the answer
            // of its last occurrence.
            listAdapter.childrenData = data.associateBy({ it.question }, { listOf(it.answer) })
        }

        override fun onErrorResponse(error: VolleyError) {
            Toast.makeText(context, "Could not get FAQ data.", Toast.LENGTH_SHORT).show()
        }
    }
}
