/*
 * Button that replaces its text with a translation looked up from the key in the Translatable
 * styleable attribute. Only the constructors that receive an AttributeSet translate; the
 * context-only constructor keeps whatever text it is given.
 */
package com.drasalia.android.londris.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R

class Button : AppCompatButton {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setAttributes(attrs)
    }

    constructor(context: Context) : super(context)

    fun setAttributes(attrs: AttributeSet) {
        // Index 0 is the first attribute declared in Translatable, used as the translation key. A
        // missing key becomes "".
        val attributeArray = context.theme.obtainStyledAttributes(attrs, R.styleable.Translatable, 0, 0)

        try {
            val translations = MainApplication.getInstance().translations
            this.text = translations.get(attributeArray.getString(0) ?: "")
        } catch (e: Exception) {
            // Text stays unchanged when the translation cannot be applied
        } finally {
            // Recycling in finally returns the TypedArray even when the lookup throws.
            attributeArray.recycle()
        }

    }

}
