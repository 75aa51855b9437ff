/*
 * TextView that sets its text from a translation key in the Translatable styleable attribute, like
 * the Button in the same package. In the layout editor it shows the raw key instead. Only the
 * constructors that receive an AttributeSet apply the text.
 */
package com.drasalia.android.londris.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R

class TextView : AppCompatTextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setAttributes(attrs)
    }

    constructor(context: Context) : super(context)

    fun setAttributes(attrs: AttributeSet) {
        val attributeArray = context.theme.obtainStyledAttributes(attrs, R.styleable.Translatable, 0, 0)

        try {
            // In edit mode the raw attribute string is shown without reaching MainApplication. The
            // early return still runs the finally block, so the array is recycled.
            if (this.isInEditMode) {
                this.text = attributeArray.getString(0)
                return
            }

            val translations = MainApplication.getInstance().translations
            // On any exception the text keeps its previous value.
            this.text = translations.get(attributeArray.getString(0) ?: "")
        } catch (e: Exception) {
            // Text stays unchanged when the translation cannot be applied
        } finally {
            attributeArray.recycle()
        }
    }

}
