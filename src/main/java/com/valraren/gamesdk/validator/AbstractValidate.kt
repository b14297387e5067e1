package com.valraren.gamesdk.validator

import android.view.View

/**
 * One check on a form. Form runs the check, then shows or clears its message on [source].
 */
abstract class AbstractValidate {
    /** The view that shows this check's message. */
    abstract val source: View

    /** The message of the first rule that fails, or null when the value passes. */
    abstract fun check(): String?

    /** Shows [message] on [source]; null clears it. */
    abstract fun showError(message: String?)
}
