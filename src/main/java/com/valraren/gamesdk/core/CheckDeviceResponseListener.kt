/*
 * Handles the check-device response. Success needs status true and error_code 0. On success the
 * session is saved and web purchases are requested. A full account (type 0) is announced with a
 * local login broadcast, and any other type gets the guest reminder dialog, whose click listener
 * sends the broadcast later. On failure the preferences are cleared. A locked account gets its own
 * dialog, and every other error reopens the login screen. Exceptions thrown anywhere in this flow
 * are reported to analytics and printed.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import org.json.JSONObject

internal class CheckDeviceResponseListener(val sdk: SplayGameSDK) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        sdk.logger!!.info(SplayGameSDK.TAG, response.toString())
        // The progress dialog is closed before parsing, so it is dismissed on every branch,
        // including the exception path.
        sdk.closeDialog()
        try {
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")
            // optBoolean and optInt fall back to false and 0. For example, {"status":true} with no
            // error_code counts as success, but {"error_code":0} alone does not.
            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_check_device", "success", "success")
                val session = SplaySession.deserialize(response)
                // A null session makes !! throw. The catch below reports that to analytics, and no
                // dialog, broadcast or screen follows.
                session!!.let {
                    sdk.preferenceHelper!!.setSession(it)
                    // The purchase request is sent for both account types, with the token read
                    // from preferences after setSession.
                    sdk.nwHelper!!.getWebPurchase(
                        SplayGameSDK.TAG,
                        sdk.preferenceHelper!!.accessToken, sdk.onGetPurchaseSuccess(),
                        sdk.onGetPurchaseError()
                    )
                    if (it.accountType == 0) {
                        val intent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        // The email is blanked on the session object only after it has been saved,
                        // so the broadcast user carries an empty email.
                        it.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", it)
                        intent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(SplayGameSDK.appContext!!).sendBroadcast(intent)
                        Utils.showWelcomeMessage(SplayGameSDK.appContext, session.userName)
                    } else {
                        AnalyticsHelper.sendEvent(
                            "guest_account_dialog", "click", "show")
                        // For non-zero account types, the login broadcast and welcome message are
                        // deferred until a dialog button is clicked.
                        DialogManager.showGuestLoginRemindDialog(
                            SplayGameSDK.appContext,
                            GuestLoginRemindClickListener(session)
                        )
                    }
                }
            } else {
                if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: $errorCode")
                    sdk.preferenceHelper!!.clear()
                    // The listener is passed in so the dialog buttons can reach sdk through it.
                    DialogManager.showLockedAccountDialog(
                        SplayGameSDK.appContext,
                        response.optString("message"),
                        LockedAccountClickListener(this))
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "error", "error: $errorCode")
                    sdk.preferenceHelper!!.clear()
                    val intent = Intent(SplayGameSDK.appContext, AuthenActivity::class.java)
                    val bundle = Bundle()
                    bundle.putStringArrayList(
                        "com.valraren.gamesdk.login.methods",
                        sdk.configuration!!.loginMethods as ArrayList<String?>
                    )
                    intent.putExtras(bundle)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // The login screen's result comes back under RC_REQUEST_LOGIN.
                    SplayGameSDK.appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
                }
            }
        } catch (e: Exception) {
            // Exceptions with a null or empty message are only printed, not sent to analytics.
            if (!TextUtils.isEmpty(e.message)) {
                AnalyticsHelper.sendEvent("api_check_device", "error",
                        Utils.standardizeLog(e.message.toString())
                )
            }
            e.printStackTrace()
        }
    }
}
