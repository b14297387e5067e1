package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Only logs the code, message and data fields of a login response.
 */
internal object LoginSuccessListener
    : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        try {
            // A missing field makes getInt or getString throw JSONException before any value is
            // logged. A null response throws NullPointerException, which is not caught.
            val code = response!!.getInt("code")
            val message = response.getString("message")
            val data = response.getString("data")

            Log.i(SplayGameSDK.TAG, "code = $code")
            Log.i(SplayGameSDK.TAG, "message = $message")
            Log.i(SplayGameSDK.TAG, "data = $data")
            Log.i(SplayGameSDK.TAG, "onResponse")
        } catch (e: JSONException) {
            Log.e(SplayGameSDK.TAG, "JSONException " + e.message)
        }
    }
}
