/*
 * After a Facebook login succeeds, opens a game request dialog that invites only friends who are
 * not yet app users, and relays the dialog's outcome to OnInviteFacebookListener. A cancelled or
 * failed login is only logged, and the listener is never told.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.content.Context
import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.share.model.GameRequestContent
import com.facebook.share.widget.GameRequestDialog
import com.valraren.gamesdk.callback.OnInviteFacebookListener

internal class InviteFacebookLoginCallback(
    private val context: Context,
    private val listener: OnInviteFacebookListener
) : FacebookCallback<LoginResult> {

    override fun onCancel() {
        Log.e("login_invite_facebook", "user_cancel")
    }

    override fun onError(exception: FacebookException) {
        Log.e("login_invite_facebook", "facebook_error$exception")
    }

    override fun onSuccess(loginResult: LoginResult?) {
        val requestContent = GameRequestContent.Builder()
            .setMessage("Mời bạn chơi game")
            .setFilters(GameRequestContent.Filters.APP_NON_USERS)
            .build()


        // The context must be an Activity. Any other Context throws ClassCastException here, which
        // this method does not catch.
        val requestDialog = GameRequestDialog(context as Activity)


        // When canShow is false, nothing is shown and the listener is never called.
        if (requestDialog.canShow(requestContent)) {
            requestDialog.show(requestContent)
            // The dialog's result reaches this callback through the SDK-wide
            // SplayGameSDK.mFbCallBackManager.
            requestDialog.registerCallback(
                SplayGameSDK.mFbCallBackManager,
                object : FacebookCallback<GameRequestDialog.Result> {
                    override fun onCancel() {
                        Log.d("invite_facebook", "user_cancel")
                        listener.onError("user_cancel")
                    }

                    override fun onError(error: FacebookException) {
                        Log.d("invite_facebook", "facebook_error" + error.message)
                        listener.onError(error.message)
                    }

                    override fun onSuccess(result: GameRequestDialog.Result?) {
                        // A null result or zero recipients reports nothing to the listener,
                        // neither success nor error.
                        if (result != null && result.requestRecipients.size > 0) {
                            listener.onSuccess(result.requestId, result.requestRecipients.size)
                        }
                    }
                })
        }
    }
}
