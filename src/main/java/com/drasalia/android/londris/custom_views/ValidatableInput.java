package com.drasalia.android.londris.custom_views;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * Wraps an input field (an EditText) of a form. Java, so Kotlin callers can use both text and
 * getText().
 */
public class ValidatableInput {

    private final EditText inputField;

    public ValidatableInput(View view) {
        inputField = (EditText) view;
    }

    public EditText getInputField() {
        return inputField;
    }

    public String getText() {
        return inputField.getText().toString();
    }

    public void setText(CharSequence text) {
        inputField.setText(text);
    }

    public void setHint(CharSequence hint) {
        inputField.setHint(hint);
    }

    /**
     * A text variation given without a class (e.g. TYPE_TEXT_VARIATION_PASSWORD) is taken as text
     * of that variation.
     */
    public void setInputType(int type) {
        if ((type & InputType.TYPE_MASK_CLASS) == 0) {
            type |= InputType.TYPE_CLASS_TEXT;
        }
        inputField.setInputType(type);
    }

    public boolean isEmpty() {
        return getText().trim().isEmpty();
    }
}
