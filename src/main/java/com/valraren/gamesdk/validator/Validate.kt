/*
 * Applies a list of rules to a plain TextView's text and shows the first failing message through
 * the TextView's own error.
 */
package com.valraren.gamesdk.validator

import android.view.View
import android.widget.TextView

/**
 * Checks the text of a TextView and shows the message on the TextView itself.
 */
class Validate(private val textView: TextView) : AbstractValidate() {
    private val validators = ArrayList<AbstractValidator>()

    override val source: View = textView

    fun addValidator(validator: AbstractValidator) {
        validators.add(validator)
    }

    // Validators run in the order added; the first failure stops the rest.
    override fun check(): String? {
        // The text is not trimmed before checking.
        val value = textView.text.toString()
        return validators.firstOrNull { !it.isValid(value) }?.message
    }

    override fun showError(message: String?) {
        // A null message removes the error icon and popup.
        textView.error = message
    }
}
