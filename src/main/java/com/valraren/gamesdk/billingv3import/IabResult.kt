package com.valraren.gamesdk.billingv3import

import com.valraren.gamesdk.billingv3.IabHelper

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling [.getResponse] and [.getMessage], respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling [.isSuccess] and [.isFailure].
 */
class IabResult(var response: Int, message: String?) {
    var message: String?

    val isSuccess: Boolean
        get() = response == 0

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String {
        return "IabResult: $message"
    }

    /**
     * A null or blank message is replaced by the response description. Otherwise the description
     * is appended, as in "timeout (response: <description>)".
     */
    init {
        if (message == null || message.trim { it <= ' ' }.length == 0) {
            this.message = IabHelper.getResponseDesc(response)
        } else {
            this.message =
                message + " (response: " + IabHelper.getResponseDesc(response) + ")"
        }
    }
}
