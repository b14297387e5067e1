/*
 * A form check that rejects a password equal to the username. It is attached to the password
 * layout, so the message shows there.
 */
package com.valraren.gamesdk.validator.validateimport

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.validator.AbstractValidate
import com.valraren.splay.R

/**
 * Fails when the password is the same text as the username. The message goes on the password
 * layout.
 */
class AppCompatNotEqualValidate(
    private val username: TextView,
    private val password: TextInputLayout
) : AbstractValidate() {
    override val source: View = password

    override fun check(): String? {
        // A layout without an EditText is compared as "".
        val passwordText = password.editText?.text?.toString() ?: ""
        // The match is exact and case-sensitive, so password "Player1" with username "player1"
        // passes. The username text is not trimmed.
        return if (passwordText != username.text.toString()) null
        else password.context.getString(R.string.validator_username_different_from_pass)
    }

    override fun showError(message: String?) {
        password.error = message
    }
}
