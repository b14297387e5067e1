/*
 * Handles the update-account dialog. Both buttons log an analytics click, then finish the login by
 * broadcasting the session locally and showing the welcome message. OK first tries to open the
 * account page in an app that views web links, and it stops there if no such app exists.
 */
package com.valraren.gamesdk.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * Buttons of the update-info dialog that SplayGameSDK.showDialog opens: OK opens the account page
 * and then logs in, the other button logs in at once.
 */
internal class ShowDialogClick(private val user: SplaySession) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        // The SDK's app context must be set before this dialog is used, or !! throws.
        val context = SplayGameSDK.appContext!!
        if (v.id == R.id.btn_ok) {
            AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://account-portal.example")))
            } catch (e: ActivityNotFoundException) {
                // As on the login screen, no login follows when the page cannot be opened.
                e.printStackTrace()
                return
            }
        } else {
            AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")
        }
        // Both buttons reach this point unless OK failed to open the page. The session travels as
        // a Parcelable under the user key.
        val intent = Intent("com.splay.login.success")
        val bundle = Bundle()
        bundle.putParcelable("com.valraren.gamesdk.user", user)
        intent.putExtras(bundle)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        Utils.showWelcomeMessage(context, user.userName)
    }
}
