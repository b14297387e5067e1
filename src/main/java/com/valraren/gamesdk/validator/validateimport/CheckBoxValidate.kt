/*
 * Checkbox rule whose check returns the localized terms-required text while the box is unchecked
 * and null once checked; showError sets that text as the box's error, and a null message clears
 * it.
 */
package com.valraren.gamesdk.validator.validateimport

import android.view.View
import android.widget.CheckBox
import com.valraren.gamesdk.validator.AbstractValidate
import com.valraren.splay.R

/**
 * Passes when the box (the terms of service agreement) is checked. The message goes on the
 * CheckBox.
 */
class CheckBoxValidate(private val checkBox: CheckBox) : AbstractValidate() {
    override val source: View = checkBox

    override fun check(): String? =
        if (checkBox.isChecked) null else checkBox.context.getString(R.string.validator_tos_required)

    override fun showError(message: String?) {
        checkBox.error = message
    }
}
