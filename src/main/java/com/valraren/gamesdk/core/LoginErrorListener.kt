package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * Only logs that a login request failed. The VolleyError, which may be null, is never inspected.
 */
internal object LoginErrorListener
    : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError?) {
        Log.i(SplayGameSDK.TAG, "onErrorResponse")
    }
}
