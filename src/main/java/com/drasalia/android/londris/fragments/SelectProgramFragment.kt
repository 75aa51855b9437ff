/*
 * Lists the programs for one machine and posts the user's choice for that machine. onAttach
 * activates the state tracker and requests the programs by machineId, and a non-empty result fills
 * the list adapter. Clicking a row posts that program. On success the host is told through
 * SelectProgramListener, and on failure a toast is shown and the tracker is deactivated. An empty
 * program list calls the same callback without any post.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.ProgramsListAdapter
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Program
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper

class SelectProgramFragment(
        private val machineName: String,
        private val machineId: Long,
        showCart: Boolean = false
) : MiniCartShowerFragment(showCart) {

    /**
     * No-arg form for fragment recreation: empty machine name and machine id 0.
     */
    constructor() : this("", 0L)

    interface SelectProgramListener {
        fun onProgramSelected()
    }

    /**
     * Lazy because requireContext throws before attach; first use is in onViewCreated or a
     * response.
     */
    private val programsListAdapter: ProgramsListAdapter by lazy {
        ProgramsListAdapter(requireContext())
    }

    private val selectProgramListener: SelectProgramListener by lazy {
        // The host context must implement SelectProgramListener, or the cast throws
        // ClassCastException on first use.
        context as SelectProgramListener
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_program, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseDrawerActivity).setToolbarTitle(translations.value.get("select_program"))
        view.findViewById<TextView>(R.id.machine_name).text = machineName
        with(view.findViewById<ListView>(R.id.list_programs)) {
            adapter = programsListAdapter
            // Each click activates the tracker; only a failed post deactivates it, and success
            // hands control to the host.
            setOnItemClickListener { adapterView, view, position, id ->
                stateTracker.requestActivation()
                postProgram(programsListAdapter.getItem(position))
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        stateTracker.requestActivation()
        requestPrograms()
    }

    private fun postProgram(program: Program) {
        val listener = PostProgramResponseListener(program)
        getWebService(this).postSelectedProgram(machineId, program.id, listener)
    }

    private fun requestPrograms() {
        getWebService(this).getPrograms(machineId, GetProgramsResponseListener())
    }

    inner class GetProgramsResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestPrograms()
        }

        override fun onResponse(response: String) {
            val results: List<Program> = ResponseParser.parsePrograms(response)
            // An empty list skips the picker and continues as if a program had been chosen,
            // leaving the tracker active.
            if (results.isEmpty()) {
                selectProgramListener.onProgramSelected()
            } else {
                // addAll replaces the list, so a restarted request shows no program twice.
                programsListAdapter.addAll(results)
                onDataLoaded()
                stateTracker.requestDeactivation()
            }
        }
    }

    /**
     * Keeps the program so onRestartRequest posts the same choice again.
     */
    inner class PostProgramResponseListener(
            private val program: Program
    ) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            postProgram(program)
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            if (ResponseParser.parseSuccess(response)) {
                selectProgramListener.onProgramSelected()
            } else {
                context?.also { context ->
                    ToastHelper.show(context, translations.value.get("error_select_program"))
                }
                stateTracker.requestDeactivation()
            }
        }
    }
}
