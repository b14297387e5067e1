/*
 * Collects the field checks for a screen and runs them all together, which decides whether the
 * screen is valid and which message each view shows.
 */
package com.valraren.gamesdk.validator

import android.view.View

/**
 * The checks of one screen. validate() gates the screen's request.
 */
class Form {
    private val validates = ArrayList<AbstractValidate>()

    fun addValidates(validate: AbstractValidate) {
        validates.add(validate)
    }

    /**
     * Runs every check, so each failing field shows its message, and is true only when all pass.
     * A view keeps the message of the first check that failed on it: a later check on the same
     * view neither clears nor replaces it.
     */
    fun validate(): Boolean {
        // Tracks the views that already show a failure in this run. It starts empty on each call,
        // so old messages are cleared when their checks now pass.
        val failed = HashSet<View>()
        for (validate in validates) {
            val message = validate.check()
            if (message != null) {
                if (failed.add(validate.source)) {
                    validate.showError(message)
                }
            } else if (validate.source !in failed) {
                validate.showError(null)
            }
        }
        return failed.isEmpty()
    }
}
