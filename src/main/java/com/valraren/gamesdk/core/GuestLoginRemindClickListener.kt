package com.valraren.gamesdk.core

import android.view.View
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.widgets.DialogManager

/**
 * Built with the session that made the check-device handler show the guest reminder dialog.
 */
internal class GuestLoginRemindClickListener(private val session: SplaySession) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
    }
}
