/*
 * Outcome of a Facebook post: the post id, or an error message.
 */
package com.valraren.gamesdk.callback

interface OnPostFacebookListener {
    fun onSuccess(postId: String?)

    fun onError(message: String?)
}
