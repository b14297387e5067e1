/*
 * Handles the locked-account dialog buttons. Cancel clears the preferences again, after the
 * check-device listener already cleared them. Call opens the phone dialer with a fixed number, or
 * shows a toast when no dialer app exists. Clicks from any other view id do nothing.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

internal class LockedAccountClickListener(private val listener : CheckDeviceResponseListener) : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_cancel) {
            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")
            listener.sdk.preferenceHelper!!.clear()
        } else if (id == R.id.btn_call) {
            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")
            val packageManager = SplayGameSDK.appContext!!.packageManager
            // ACTION_DIAL only opens the dialer with the number filled in and places no call.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:19000000")
            // Without an app that handles ACTION_DIAL, startActivity would throw
            // ActivityNotFoundException.
            if (intent.resolveActivity(packageManager) != null) {
                SplayGameSDK.appContext!!.startActivity(intent)
            } else {
                Toast.makeText(
                    SplayGameSDK.appContext,
                    SplayGameSDK.appContext!!.getString(
                        R.string.dial_app_not_install
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
