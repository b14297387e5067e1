/*
 * Logs through android.util.Log only when the enable-logging preference was true at construction;
 * verbose, debug, info and error all depend on that one stored value.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.util.Log

class SplayLogHelper(context: Context?) {
    private var isEnableLogging: Boolean = false

    init {
        val prefHelper = SplayPrefHelper.getInstance(context)
        // Read once here, so a later change to the preference does not affect helpers that already
        // exist.
        this.isEnableLogging = prefHelper!!.isEnableLogging
    }
    fun verbose(tag: String?, message: String?) {
        if (this.isEnableLogging) {
            Log.v(tag, message)
        }
    }

    fun debug(tag: String?, message: String?) {
        if (this.isEnableLogging) {
            Log.d(tag, message)
        }
    }

    fun info(tag: String?, message: String?) {
        if (this.isEnableLogging) {
            Log.i(tag, message)
        }
    }

    fun error(tag: String?, message: String?) {
        if (this.isEnableLogging) {
            Log.e(tag, message)
        }
    }
}
