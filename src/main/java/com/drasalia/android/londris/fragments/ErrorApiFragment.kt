/*
 * Shows an API failure message with a back button that closes the host activity. The factory
 * stores two flags in the arguments, the lazy properties read them back once, and onViewCreated
 * picks the title and text from the translations. The host must be a BaseFragmentHolderActivity
 * for the title call to work.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.drasalia.android.londris.BaseFragmentHolderActivity
import com.drasalia.android.londris.ErrorApiActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.util.bundleOf

class ErrorApiFragment : BaseFragment() {

    companion object {

        /**
         * Each flag is stored under the same key ErrorApiActivity uses for its extras.
         */
        fun newInstance(paymentError: Boolean, startMachinesError: Boolean): ErrorApiFragment {
            val fragment = ErrorApiFragment()
            fragment.arguments = bundleOf(
                ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to paymentError,
                ErrorApiActivity.EXTRA_KEY_START_MACHINES_ERROR to startMachinesError
            )
            return fragment
        }
    }

    private val paymentError: Boolean by lazy {
        // Missing arguments and a missing key both give false.
        arguments?.getBoolean(ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR, false) ?: false
    }

    private val startMachinesError: Boolean by lazy {
        arguments?.getBoolean(ErrorApiActivity.EXTRA_KEY_START_MACHINES_ERROR, false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_error_api, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The payment error wins, so newInstance(true, true) shows the payment texts; with both
        // flags false the title and text keep whatever the layout sets.
        if (paymentError) {
            (activity as BaseFragmentHolderActivity).setScreenTitle(translations.value.get("error_payment_error"))
            view.findViewById<TextView>(R.id.text).text = translations.value.get("error_payment_error_description")
        } else if (startMachinesError) {
            (activity as BaseFragmentHolderActivity).setScreenTitle(translations.value.get("error"))
            view.findViewById<TextView>(R.id.text).text = translations.value.get("error_machines_start")
        }
        // Hidden in every case, since the message needs nothing loaded.
        view.findViewById<View>(R.id.progress_panel).visibility = View.GONE

        view.findViewById<Button>(R.id.button_back).setOnClickListener {
            activity?.finish()
        }
    }
}
