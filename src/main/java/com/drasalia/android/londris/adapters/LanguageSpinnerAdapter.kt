/*
 * Backs a language spinner with a fixed list of Language values and a custom row showing the
 * language's name and flag. Because getView builds every row, the layout resource passed to
 * ArrayAdapter is 0. Drop-down rows reuse getView and then get extra padding. getPosition maps a
 * language code to the index the spinner needs for selection.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.api.models.Language

class LanguageSpinnerAdapter(context: Context, private val languages: List<Language>) :
    ArrayAdapter<Language>(context, 0, languages) {

    private val inflater = LayoutInflater.from(context)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Both closed and drop-down rows share one binding path; only the padding below differs.
        val view = getView(position, convertView, parent)

        // Modify padding for dropdown item.
        val resources = context.resources
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        val paddingHorizontal = resources.getDimensionPixelOffset(R.dimen.spinner_dropdown_item_padding_horizontal)
        val paddingVertical = resources.getDimensionPixelOffset(R.dimen.spinner_dropdown_item_padding_vertical)
        view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: newView(inflater, parent)

        // Initialize language name view.
        view.findViewById<TextView>(R.id.language).text = languages[position].name

        // Initialize flag view.
        view.findViewById<ImageView>(R.id.flag).setImageResource(languages[position].flag())

        return view
    }

    override fun getCount() = languages.count()

    /**
     * A linear scan returning the first index whose code matches, or -1 if none does. For example,
     * "fr" in [en, fr] gives 1.
     */
    fun getPosition(code: String): Int {
        languages.forEachIndexed { index, language ->
            if (language.code == code) {
                // Because forEachIndexed is inline, this return exits getPosition itself and not
                // just the lambda.
                return index
            }
        }

        return -1
    }

    /* Private */

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_language, parent, false)
    }
}
