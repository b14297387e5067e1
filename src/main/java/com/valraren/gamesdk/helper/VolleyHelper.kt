/*
 * Lazily creates one shared Volley request queue and exposes it read-only to the SDK.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Holds the SDK's one Volley queue, made from the application context on the first call.
 */
class VolleyHelper {
    companion object {
        private var defaultInstance: VolleyHelper? = null

        var requestQueue: RequestQueue? = null
            private set

        @Synchronized
        fun getInstance(context: Context?): VolleyHelper? {
            // A null context on the first call creates nothing and returns null. A later call with
            // a context still creates the queue.
            if (defaultInstance == null && context != null) {
                requestQueue = Volley.newRequestQueue(context.applicationContext)
                defaultInstance = VolleyHelper()
            }
            return defaultInstance
        }
    }
}
