/*
 * Lets Facebook login run with no network in tests. The shadow intercepts
 * GraphRequest.executeAsync and answers a request for the "me" path from the shared me object;
 * every other request goes to the real method.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookRequestError
import com.facebook.GraphRequest
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stands in for Facebook's Graph API (graph.facebook.com), which cannot be reached here: a "me"
 * request is answered with the fields it asks for of [me] (or with an error when [me] is null),
 * on the main thread as the library's async task delivers. Other requests go out as the library
 * sends them.
 */
@Implements(GraphRequest::class)
class ShadowGraphRequest {
    @RealObject
    private lateinit var request: GraphRequest

    @Implementation
    fun executeAsync(): GraphRequestAsyncTask? {
        // @Direct calls the real executeAsync and not this shadow, so other paths do not come back
        // here.
        if (request.graphPath != "me") return reflector(GraphRequestReflector::class.java, request).executeAsync()
        val user = me
        val response = if (user == null) {
            GraphResponse(request, null, FacebookRequestError(190, "OAuthException", "Invalid OAuth access token."))
        } else {
            // Without a fields parameter only id is asked for; "id,email" asks for both, and
            // fields the user lacks are left out of the answer.
            val fields = request.parameters.getString("fields", "id").split(",")
            val answer = JSONObject()
            for (field in fields) if (user.has(field)) answer.put(field, user.get(field))
            GraphResponse(request, null, answer.toString(), answer)
        }
        // The callback is posted, not called, so it runs only when the main looper runs, as a real
        // async reply would.
        Handler(Looper.getMainLooper()).post { request.callback.onCompleted(response) }
        return null
    }

    @ForType(GraphRequest::class)
    interface GraphRequestReflector {
        @Direct
        fun executeAsync(): GraphRequestAsyncTask?
    }

    /**
     * Static, so the value carries over between tests; each test sets it before its Graph request
     * is made.
     */
    companion object {
        /** The user Facebook knows for the token; null: the request fails. */
        var me: JSONObject? = null
    }
}
