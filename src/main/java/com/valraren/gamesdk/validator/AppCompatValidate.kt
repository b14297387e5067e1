/*
 * Applies a list of rules to a TextInputLayout's text, reports the first failing message, and
 * shows errors on the layout.
 */
package com.valraren.gamesdk.validator

import android.view.View
import com.google.android.material.textfield.TextInputLayout

/**
 * Checks the text of the layout's EditText and shows the message on the TextInputLayout.
 */
class AppCompatValidate(private val textInputLayout: TextInputLayout) : AbstractValidate() {
    private val validators = ArrayList<AbstractValidator>()

    override val source: View = textInputLayout

    fun addValidator(validator: AbstractValidator) {
        validators.add(validator)
    }

    // Validators run in the order added; the first failure stops the rest.
    override fun check(): String? {
        // A layout with no EditText is checked as the empty string.
        val value = textInputLayout.editText?.text?.toString() ?: ""
        return validators.firstOrNull { !it.isValid(value) }?.message
    }

    override fun showError(message: String?) {
        // Setting null removes the error shown.
        textInputLayout.error = message
    }
}
