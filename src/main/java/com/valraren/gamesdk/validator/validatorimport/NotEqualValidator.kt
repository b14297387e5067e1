/*
 * Rule that rejects a value identical to a second string fixed at construction, with the message
 * chosen by the caller.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import androidx.annotation.StringRes
import com.valraren.gamesdk.validator.AbstractValidator

/**
 * Fails when the value is the same text as [other] (e.g. a password equal to the username).
 */
class NotEqualValidator(
    context: Context,
    private val other: String?,
    @StringRes errorMessage: Int
) : AbstractValidator(context, errorMessage) {
    /**
     * Case-sensitive comparison: with other "Admin", "admin" passes, and a null other lets every
     * value pass.
     */
    override fun isValid(value: String): Boolean = value != other
}
