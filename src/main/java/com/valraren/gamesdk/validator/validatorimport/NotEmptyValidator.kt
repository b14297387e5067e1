/*
 * Required-field rule that hands the base class the empty-field message; isValid trims first, so "
 * " fails while " a " passes.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import com.valraren.gamesdk.validator.AbstractValidator
import com.valraren.splay.R

/**
 * Fails on an empty value; a value of only whitespace counts as empty.
 */
class NotEmptyValidator(context: Context) : AbstractValidator(context, R.string.validator_empty) {
    override fun isValid(value: String): Boolean = value.trim().isNotEmpty()
}
