package com.drasalia.android.londris.fragments

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.util.bundleOf

/**
 * Says which machine was chosen and asks whether the user wants more machines or goes on. The
 * answer goes to the target fragment's onActivityResult: RESULT_MORE_MACHINES or RESULT_GO_ON,
 * with the machine's id under EXTRA_MACHINE_ID.
 */
class MachineSelectedDialogFragment : DialogFragment() {

    companion object {
        val EXTRA_MACHINE_ID = "EXTRA_MACHINE_ID"
        val RESULT_MORE_MACHINES = 1
        val RESULT_GO_ON = 2
        private val ARG_MACHINE = "machine"

        fun newInstance(machine: Machine) = MachineSelectedDialogFragment().apply {
            arguments = bundleOf(ARG_MACHINE to machine)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val machine = requireArguments().getSerializable(ARG_MACHINE) as Machine
        val translations = MainApplication.getInstance().translations
        // The machine is already taken, so the dialog must be answered.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setMessage("${translations["dialog_machine_selected_prefix"]} ${machine.name}")
            .setPositiveButton(translations["dialog_machine_selected_go_on"]) { _, _ -> answer(RESULT_GO_ON, machine) }
            .setNegativeButton(translations["dialog_machine_selected_more"]) { _, _ -> answer(RESULT_MORE_MACHINES, machine) }
            .create()
    }

    private fun answer(resultCode: Int, machine: Machine) {
        val data = Intent().putExtra(EXTRA_MACHINE_ID, machine.id)
        targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
    }
}
