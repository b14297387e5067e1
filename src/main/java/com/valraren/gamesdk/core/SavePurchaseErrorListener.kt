package com.valraren.gamesdk.core

import android.text.TextUtils
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Utils

/**
 * Handles a failed web-purchase save. It logs the call, then reports the cause's standardized
 * message to analytics under api_save_w_purchases. When the cause or its message is null or empty,
 * it sends the fixed label connection_error instead.
 */
internal object SavePurchaseErrorListener
    : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        Log.i(SplayGameSDK.TAG, "response - onSavePurchaseError ")
        if (e.cause != null && !TextUtils.isEmpty(e.cause!!.message)) {
            AnalyticsHelper.sendEvent("api_save_w_purchases", "connection_error",
                Utils.standardizeLog(e.cause!!.message)!!
            )
        } else {
            AnalyticsHelper.sendEvent("api_save_w_purchases", "connection_error", "connection_error")
        }
    }
}
