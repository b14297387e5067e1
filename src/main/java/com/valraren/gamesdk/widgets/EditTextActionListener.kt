/*
 * Callback that ActionTextInputEditText invokes, passing itself, when its end icon is tapped.
 */
package com.valraren.gamesdk.widgets

import android.view.View

/**
 * Called when the action icon of an ActionTextInputEditText is tapped.
 */
interface EditTextActionListener {
    fun onActionClick(v: View?)
}
