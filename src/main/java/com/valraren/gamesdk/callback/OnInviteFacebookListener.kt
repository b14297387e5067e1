/*
 * Outcome of a Facebook invite: the request id and count, or an error.
 */
package com.valraren.gamesdk.callback

interface OnInviteFacebookListener {
    fun onSuccess(requestId: String?, count: Int)

    fun onError(message: String?)
}
