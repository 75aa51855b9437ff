/*
 * Spinner listener that switches the app language. When the chosen item's code differs from the
 * current translation language, it stores that language in the app translations and updates the
 * activity configuration with its code.
 */
package com.drasalia.android.londris.listeners

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.adapters.LanguageSpinnerAdapter
import com.drasalia.android.londris.util.LanguagesHelper

class LanguageSelectedListener(
    private val mainApplication: MainApplication,
    private val activity: Activity,
    private val adapter: LanguageSpinnerAdapter
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val language = mainApplication.translations.language?.code
        val selectedLanguage = adapter.getItem(position)?.code!!
        // Choosing the language that is already set does nothing, so the configuration is not
        // reapplied.
        if(!language.equals(selectedLanguage)) {
            adapter.getItem(position)?.let {
                mainApplication.translations.language = it
                LanguagesHelper.updateConfig(activity, it.code!!)
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
