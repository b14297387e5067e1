/*
 * Reports failed web-purchase fetches to analytics. When the error has a cause with a non-empty
 * message, it sends that message run through Utils.standardizeLog. Otherwise it sends the fixed
 * label connection_error.
 */
package com.valraren.gamesdk.core

import android.text.TextUtils
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Utils

internal object GetPurchaseErrorListener
    : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        if (e.cause != null && !TextUtils.isEmpty(e.cause!!.message)) {
            AnalyticsHelper.sendEvent("api_get_w_purchases", "connection_error", Utils.standardizeLog(
                e.cause!!.message)!!)
        } else {
            AnalyticsHelper.sendEvent("api_get_w_purchases", "connection_error", "connection_error")
        }
    }
}
