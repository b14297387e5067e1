package com.valraren.gamesdk.billingv3import

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call [result].
 */
class IabException @JvmOverloads constructor(r: IabResult, cause: Exception? = null) :
    Exception(r.message, cause) {
    /**
     * Holds the result passed to the constructor; [result] returns it.
     */
    var mResult: IabResult? = r

    /**
     * The message goes through IabResult, so the exception text includes the response description.
     */
    constructor(response: Int, message: String?) : this(IabResult(response, message)) {}
    constructor(response: Int, message: String?, cause: Exception?) : this(
        IabResult(response, message),
        cause
    ) {
    }

    /** Returns the IabResult (error) that this exception signals.  */
    val result: IabResult?
        get() = mResult
}
