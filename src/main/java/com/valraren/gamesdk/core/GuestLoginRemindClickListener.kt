package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * Built with the session that made the check-device handler show the guest reminder dialog.
 * Either button logs the guest in with it; the bind button also opens the screen that turns the
 * guest account into a full one.
 */
internal class GuestLoginRemindClickListener(private val session: SplaySession) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        val context = SplayGameSDK.appContext!!
        if (v.id == R.id.btn_ok) {
            AnalyticsHelper.sendEvent("guest_account_dialog", "click", "bind_account")
            val intent = Intent(context, AuthenActivity::class.java)
            intent.putExtra(Constants.SPLAY_PROFILE_UPDATE, true)
            context.startActivity(intent)
        } else {
            AnalyticsHelper.sendEvent("guest_account_dialog", "click", "cancel")
        }
        val loginIntent = Intent("com.splay.login.success")
        val bundle = Bundle()
        bundle.putParcelable("com.valraren.gamesdk.user", session)
        loginIntent.putExtras(bundle)
        LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent)
        Utils.showWelcomeMessage(context, session.userName)
    }
}
