/*
 * Builds a non-cancellable alert with retry and close buttons and reports the choice straight to
 * the target fragment's onActivityResult, with the target request code and no data Intent.
 */
package com.drasalia.android.londris.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.drasalia.android.londris.MainApplication

/**
 * Shown when every booking of an extended reservation failed. Retry answers the target fragment
 * with RESULT_RETRY, close with RESULT_CLOSE.
 */
class ExtendedReservationErrorDialogFragment : DialogFragment() {

    companion object {
        val RESULT_RETRY = 1
        val RESULT_CLOSE = 0
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val translations = MainApplication.getInstance().translations
        // Not cancellable, so the dialog can only be left through a button, and a result code
        // always reaches the target.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setMessage(translations["error_extended_reservation"])
            .setPositiveButton(translations["retry"]) { _, _ -> answer(RESULT_RETRY) }
            .setNegativeButton(translations["close"]) { _, _ -> answer(RESULT_CLOSE) }
            .create()
    }

    private fun answer(resultCode: Int) {
        // If no target fragment was set, the choice is dropped.
        targetFragment?.onActivityResult(targetRequestCode, resultCode, null)
    }
}
