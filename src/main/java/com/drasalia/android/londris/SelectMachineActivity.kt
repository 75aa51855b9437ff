/*
 * Shows a machine-selection fragment set up from the order type and cancel flag in the launching
 * intent. When the fragment reports a choice, it returns the machine and a need-more flag to the
 * caller and closes.
 */
package com.drasalia.android.londris

import android.content.Intent
import android.os.Bundle

import com.drasalia.android.londris.fragments.SelectMachineFragment
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType

class SelectMachineActivity : BaseDrawerActivity(), SelectMachineFragment.SelectMachineListener {

    companion object {
        val EXTRA_KEY_ORDER_TYPE = "order_type"
        val EXTRA_KEY_SHOW_CANCEL = "show_cancel"
        val EXTRA_KEY_MACHINE = "machine"
        val EXTRA_KEY_NEED_MORE = "need_more"
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // The extra must be present and an OrderType, because the non-null cast throws on null.
        val type: OrderType = intent.getSerializableExtra(EXTRA_KEY_ORDER_TYPE) as OrderType
        val showCancel = intent.getBooleanExtra(EXTRA_KEY_SHOW_CANCEL, false)
        replaceContent(SelectMachineFragment(type, showCancel))
    }

    override fun onMachineSelected(machine: Machine?, needMore: Boolean) {
        val intent = Intent()
         // A null machine leaves the key out entirely, so the caller sees the extra as absent
         // rather than null.
         machine?.let {
            intent.putExtra(EXTRA_KEY_MACHINE, it)
         }
        intent.putExtra(EXTRA_KEY_NEED_MORE, needMore)
        // RESULT_OK is returned even when no machine was chosen, so callers must check the machine
        // extra.
        setResult(RESULT_OK, intent)
        finish()
    }
}
