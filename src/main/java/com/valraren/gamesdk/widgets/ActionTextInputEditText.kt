/*
 * Text field that turns a tap on its end compound drawable into a callback. setActionIconId places
 * the icon and setListener keeps a single listener, replacing any earlier one. onTouchEvent tests
 * each finger-up against the end padding area, consumes it on a hit and otherwise leaves the event
 * to the normal field handling.
 */
package com.valraren.gamesdk.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import com.google.android.material.textfield.TextInputEditText

/**
 * TextInputEditText with an action icon at its end. A tap on the icon calls the listener.
 */
class ActionTextInputEditText : TextInputEditText {
    private var listener: EditTextActionListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Shows the icon as the end compound drawable. */
    fun setActionIconId(@DrawableRes id: Int) {
        // Passing 0 for the other slots clears any start, top or bottom drawable.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, id, 0)
    }

    fun setListener(listener: EditTextActionListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val actionListener = listener
        // Only finger-up is tested, and only when a listener and an end drawable (index 2 of the
        // relative array) both exist; down and move events always reach super.
        if (event.action == MotionEvent.ACTION_UP && actionListener != null
            && compoundDrawablesRelative[2] != null
        ) {
            // The end icon sits in the end compound padding: the right side, or the left one in
            // right-to-left layouts.
            val onIcon = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                event.x <= totalPaddingLeft
            } else {
                // totalPaddingRight includes the icon's width: with width 500 and
                // totalPaddingRight 60, any x from 440 is a hit.
                event.x >= width - totalPaddingRight
            }
            if (onIcon) {
                actionListener.onActionClick(this)
                // Returning true keeps this finger-up from the field's own touch handling.
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
