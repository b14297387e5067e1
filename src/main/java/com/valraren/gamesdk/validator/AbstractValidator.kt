/*
 * A rule keeps its message as a string resource id and resolves it each time message is read, in
 * the context's current language.
 */
package com.valraren.gamesdk.validator

import android.content.Context
import androidx.annotation.StringRes

/**
 * One rule on a text value. A Validate or AppCompatValidate runs its validators in the order added
 * and shows the message of the first one that fails.
 */
abstract class AbstractValidator(private val context: Context, @StringRes private val errorMessage: Int) {
    abstract fun isValid(value: String): Boolean

    val message: String
        get() = context.getString(errorMessage)
}
