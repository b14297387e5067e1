/*
 * Outcome of an image upload: a message on success, or a bare error.
 */
package com.valraren.gamesdk.callback

interface OnUploadImageListener {
    fun onSuccess(message: String?)

    fun onError()
}
