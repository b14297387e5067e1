/*
 * A form check that compares the confirm field with the password field. It is attached to the
 * confirm layout, so the message shows there.
 */
package com.valraren.gamesdk.validator.validateimport

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validator.AbstractValidate
import com.valraren.splay.R

/**
 * Passes when the confirm field holds the same text as the password field. The message goes on the
 * confirm layout.
 */
class AppCompatConfirmValidate(
    private val password: TextInputLayout,
    private val confirm: TextInputLayout
) : AbstractValidate() {
    override val source: View = confirm

    override fun check(): String? {
        val passwordText = password.editText?.text?.toString() ?: ""
        val confirmText = confirm.editText?.text?.toString() ?: ""
        // The match is exact: "abc" against "abc " fails. Two empty fields count as equal and
        // pass.
        return if (confirmText == passwordText) null else confirm.context.getString(R.string.validator_confirm_password)
    }

    override fun showError(message: String?) {
        confirm.error = message
    }
}
