/*
 * Lists the machines at the current location for one order type in a grid, then reserves or books
 * the tapped machine before reporting it to the host. onAttach activates the state tracker and
 * requests the machines. GetMachinesResponseListener appends them to the grid, or shows a toast
 * and finishes the activity when none arrive. A tap posts the machine, and
 * PostMachineResponseListener then either opens MachineSelectedDialogFragment, when the grid holds
 * more than one item, or reports the machine at once. The dialog answers through onActivityResult,
 * which turns its result code into needMore for SelectMachineListener.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.OrderItemsAdapter
import com.drasalia.android.londris.custom_views.ExpandableHeightGridView
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.logInfo
import com.drasalia.android.londris.util.ToastHelper

/**
 * Fragment responsible for showing a list of all machines at a location
 *
 * When a machine is chosen it sends the selected machine back to a listener (the Activity)
 * by using the SelectMachineListener interface.
 */
class SelectMachineFragment(
    private val orderType: OrderType,
    private val showCancel: Boolean = true
) : BaseFragment() {

    /**
     * No-argument constructor: order type UNKNOWN and no cancel button. postMachine accepts only
     * WASHER, DRYER and BOOK_WASHER, so a tap with this type throws IllegalStateException.
     */
    constructor(): this(orderType = OrderType.UNKNOWN, showCancel = false)

    /**
     * Passed to setTargetFragment so the dialog's result comes back to onActivityResult, which
     * does not check the code.
     */
    private val dialogRequestCode = 1
    private val selectMachineListener by lazy { context as SelectMachineListener }
    private val gridAdapter by lazy { OrderItemsAdapter(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_machine, parent, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        stateTracker.requestActivation()
        requestMachines()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.location_name).text = mainApplication.sessionPreferences.getLocationName()

        view.findViewById<ExpandableHeightGridView>(R.id.items).also { grid ->
            grid.setExpanded(true)
            grid.adapter = gridAdapter

            grid.setOnItemClickListener { _, _, position, _ ->
                gridAdapter.getItem(position).apply {
                    // Taps on machines that are neither available nor reserved for this user do
                    // nothing. The activation made here is released in PostMachineResponseListener
                    // only when the post fails.
                    if (isAvailable || isReservedForMe) {
                        stateTracker.requestActivation()
                        postMachine(this)
                    }
                }
            }
        }

        if (showCancel) {
            showButtonCancel()
        }
    }

    private fun showButtonCancel() {
        view?.also { view ->
            view.findViewById<Button>(R.id.button_next).also { button ->
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    // Cancel reports no machine with needMore false, so a null machine reaching
                    // the host means the user cancelled.
                    selectMachineListener.onMachineSelected(null, false)
                }
            }
        }
    }

    /**
     * Request a list of all machines available at this location from the backend
     */
    private fun requestMachines() {
        webService.getMachines(orderType, GetMachinesResponseListener())
    }

    private fun postMachine(machine: Machine) {
        val postMachineResponseListener = PostMachineResponseListener(machine)
        // WASHER and DRYER share the same selection call, while BOOK_WASHER books the machine
        // instead. Both calls go through one listener that remembers the machine so it can retry.
        when(orderType) {
            OrderType.WASHER -> webService.postSelectedMachine(machine.id, postMachineResponseListener)
            OrderType.DRYER -> webService.postSelectedMachine(machine.id, postMachineResponseListener)
            OrderType.BOOK_WASHER -> webService.bookMachine(machine.id, postMachineResponseListener)
            else -> {throw IllegalStateException("Order type in SelectMachineFragment can only be WASHER, DRYER or BOOK_WASHER")}
        }
    }

    /**
     * Shows a MachineSelectedDialogFragment for the given machine
     */
    fun showMachineSelectedDialog(machine: Machine) {
        MachineSelectedDialogFragment.newInstance(machine).let { dialog ->
            dialog.setTargetFragment(this, dialogRequestCode)
            // The dialog is shown only while the fragment has an activity, and it reuses this
            // fragment's own tag.
            activity?.supportFragmentManager?.let { fragmentManager ->
                dialog.show(fragmentManager, tag)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_MORE_MACHINES asks for another machine. Any other code passes false.
        val needMore = resultCode == MachineSelectedDialogFragment.RESULT_MORE_MACHINES
        // With no data Intent the id falls back to 0L, and that id is looked up in the grid
        // adapter like any other.
        val machineId = data?.getLongExtra(MachineSelectedDialogFragment.EXTRA_MACHINE_ID, 0L) ?: 0L
        val machine = gridAdapter.getItemById(machineId)
        selectMachineListener.onMachineSelected(machine, needMore)
    }

    inner class GetMachinesResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestMachines()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            logInfo(response)
            val items = ResponseParser.parseOrderItems(response)
            // New items are appended to what the adapter already holds rather than replacing it.
            gridAdapter.items = gridAdapter.items + items

            stateTracker.requestDeactivation()

            // The check uses this response's items, not the adapter total. The tracker is
            // deactivated first, then the toast shows and the activity finishes.
            if (items.isEmpty()) {
                context?.let { context ->
                    ToastHelper.show(context, translations.value.get("no_machines"))
                }
                activity?.finish()
            }
        }
    }

    inner class PostMachineResponseListener(val machine: Machine) : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            postMachine(machine)
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            if (ResponseParser.parseSuccess(response)) {
                // For example, with three machines in the grid the dialog opens and the choice
                // returns through onActivityResult. With one machine there is nothing else to
                // choose, so it is reported directly with needMore false.
                if (gridAdapter.items.size > 1) {
                    showMachineSelectedDialog(machine)
                } else {
                    selectMachineListener.onMachineSelected(machine, false)
                }
            } else {
                context?.let { context ->
                    ToastHelper.show(context, translations.value.get("error_select_machine"))
                }
                stateTracker.requestDeactivation()
            }
        }
    }

    interface SelectMachineListener {
        /**
         * machine is null only when the cancel button was used. needMore is true only when the
         * dialog returned RESULT_MORE_MACHINES.
         */
        fun onMachineSelected(machine: Machine?, needMore: Boolean)
    }
}
