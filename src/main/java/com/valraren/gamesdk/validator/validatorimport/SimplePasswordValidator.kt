/*
 * Weak-password rule: the value is lowercased, the code difference of its first two characters
 * becomes the step, and the value is rejected only if every later neighbour pair repeats that
 * step.
 */
package com.valraren.gamesdk.validator.validatorimport

import android.content.Context
import androidx.annotation.StringRes
import com.valraren.gamesdk.validator.AbstractValidator

/**
 * Fails on a too simple value: one character repeated ("aaaa", "1111") or one run up or down the
 * alphabet or the digits ("abcd", "1234", "9876"), ignoring case.
 */
class SimplePasswordValidator(context: Context, @StringRes errorMessage: Int) :
    AbstractValidator(context, errorMessage) {
    override fun isValid(value: String): Boolean {
        val text = value.lowercase()
        // Zero or one character has no step and always passes.
        if (text.length < 2) {
            return true
        }
        // Every step between neighbours must be the same 0, +1 or -1 for the value to be simple.
        val step = text[1] - text[0]
        // Char minus Char is an Int code difference, so "ac" gives 2 and passes at once.
        if (step < -1 || step > 1) {
            return true
        }
        for (i in 2 until text.length) {
            if (text[i] - text[i - 1] != step) {
                return true
            }
        }
        // Every pair matched, as in "9876" (step -1) or any two-character value such as "ab". Only
        // character codes are compared, so "!!!!" fails too.
        return false
    }
}
