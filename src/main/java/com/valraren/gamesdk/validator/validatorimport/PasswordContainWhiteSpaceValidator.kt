/*
 * Rejects whitespace anywhere, not only at the ends, so "pass word" and "pass\t" both fail; an
 * empty value passes because none() holds when there are no characters.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validator.AbstractValidator
import com.valraren.splay.R

/**
 * Fails when the value contains any whitespace character.
 */
class PasswordContainWhiteSpaceValidator(context: Context) :
    AbstractValidator(context, R.string.validator_password_white_space) {
    override fun isValid(value: String): Boolean = value.none { it.isWhitespace() }
}
