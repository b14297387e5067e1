/*
 * Passes the Facebook share result on to the game's post listener. Success carries the post id,
 * while cancel and failure both go to onError.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.valraren.gamesdk.callback.OnPostFacebookListener

/**
 * Reports the result of the share dialog opened by SplayGameSDK.postFacebook.
 */
internal class PostFacebookCallback(private val listener: OnPostFacebookListener?) : FacebookCallback<Sharer.Result> {

    override fun onSuccess(result: Sharer.Result?) {
        listener?.onSuccess(result?.postId)
    }

    override fun onCancel() {
        Log.d("post_facebook", "user_cancel")
        // A cancel reaches the listener as an error whose message is "user_cancel".
        listener?.onError("user_cancel")
    }

    override fun onError(error: FacebookException) {
        Log.d("post_facebook", "facebook_error" + error.message)
        listener?.onError(error.message)
    }
}
