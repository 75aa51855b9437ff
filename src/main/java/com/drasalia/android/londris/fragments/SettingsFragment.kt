/*
 * Shows a spinner of the available languages. Its selection listener is built from the
 * application, the activity and the adapter. When the view is created, the spinner is set to the
 * current language. A list with a single language gets the input_default background.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.LanguageSpinnerAdapter
import com.drasalia.android.londris.listeners.LanguageSelectedListener

class SettingsFragment : BaseFragment() {

    /**
     * Lazy, so the adapter is built on first use in onViewCreated, when a context exists.
     */
    private val spinnerAdapter: LanguageSpinnerAdapter by lazy {
        LanguageSpinnerAdapter(requireContext(), translations.value.availableLanguages)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val spinner: Spinner =
                view.findViewById<Spinner>(R.id.spinner_select_language).apply {
                    adapter = spinnerAdapter
                    // With no activity, no selection listener is attached, and language changes
                    // are not handled.
                    activity?.also {
                        onItemSelectedListener = LanguageSelectedListener(
                                mainApplication,
                                it,
                                spinnerAdapter
                        )
                    }
                }
        // The current language and its code must be non-null, or the !! throws
        // NullPointerException.
        spinner.setSelection(spinnerAdapter.getPosition(translations.value.language?.code!!))
        // With one language the spinner offers no real choice and gets the input_default
        // background.
        if (spinnerAdapter.count == 1) {
            spinner.setBackgroundResource(R.drawable.input_default)
        }
    }
}
