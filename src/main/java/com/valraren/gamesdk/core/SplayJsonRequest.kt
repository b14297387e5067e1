/*
 * Builds Volley requests that send either form-encoded parameters or a JSON object body, and
 * parses each reply as a JSONObject. The constructor chosen sets isUseSendDataToVTCServer, and
 * getHeaders and getBody read that flag when Volley asks for them. Volley calls
 * parseNetworkResponse on a worker thread and hands the parsed object to deliverResponse, which
 * forwards it to the stored listener.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.UnsupportedEncodingException
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class SplayJsonRequest : Request<JSONObject> {

    private var params: Map<String, String>? = null
    private var paramsVTC: Map<String, Any?>? = null
    private var listener: Response.Listener<JSONObject>? = null
    /**
     * Set once by the constructor: false means form parameters come from params, and true means a
     * JSON body from paramsVTC plus the apiKey header.
     */
    private var isUseSendDataToVTCServer = false
    private var mApiKey: String? = null

    // Form-encoded request
    constructor(requestMethod: Int, url: String?, params: Map<String, String?>, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) : super(requestMethod, url, errorListener){
        isUseSendDataToVTCServer = false
        // Volley refuses a null value when it encodes the body, so those keys are left out.
        this.params = params.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        this.listener = responseListener
        // Each attempt waits up to 10000 ms before timing out, and uses Volley's default retry
        // count and backoff multiplier.
        retryPolicy = DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    // JSON body request sent with an API key header
    constructor(requestMethod: Int, url: String?, params: Map<String, Any?>?, apiKey: String?, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) : super(requestMethod, url, errorListener){
        isUseSendDataToVTCServer = true
        this.paramsVTC = params
        this.listener = responseListener
        this.mApiKey = apiKey
        retryPolicy = DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject>{
        try{
            // Large responses are not cached
            if (response.data.size > 10000)
                // For example, a 12000-byte reply is still parsed and delivered but is kept out of
                // the cache, while a 10000-byte reply is cached.
                setShouldCache(false)
            Log.v(TAG, "HTTP STATUS CODE: ${response.statusCode}")
            // Bytes are always decoded as UTF-8, whatever charset the headers name; a body that is
            // not one JSON object, such as a JSON array, raises JSONException and becomes a
            // ParseError.
            val responseStr = String(response.data,Charsets.UTF_8)
            return Response.success(JSONObject(responseStr), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException){
            return Response.error(ParseError(e))
        } catch (je: JSONException){
            return Response.error(ParseError(je))
        }
    }

    override fun deliverResponse(response: JSONObject){
        listener?.onResponse(response)
    }

    override fun getParams(): Map<String, String>? {
        return params
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        // Every request carries this User-agent, and only requests from the JSON constructor add
        // the content type and apiKey headers.
        headers["User-agent"] = "SplaySDK";
        if (isUseSendDataToVTCServer) {
            headers["Content-Type"] = "application/json"
            headers["apiKey"] = mApiKey!!
        }
        return headers
    }

    override fun getBody(): ByteArray {
        // An absent or empty paramsVTC falls through to Volley's form encoding, which finds params
        // null in JSON mode and so yields no body.
        if (isUseSendDataToVTCServer && paramsVTC != null && paramsVTC!!.size > 0) {
            return encodeParameters(paramsVTC!!, paramsEncoding!!)
        }
        try{
            // Volley gives no body for empty params; this override promises one.
            return super.getBody() ?: ByteArray(0)
        }catch(e: AuthFailureError ){
            Log.e(TAG, "AuthFailureError ${e.message}")

            return ByteArray(0)
        }

    }

    /**
     * Serialises params as one JSON object in the given charset and drops null values, so
     * {"a":1,"b":null} becomes {"a":1}; an encoding or JSON error is logged and gives an empty
     * array.
     */
    private fun encodeParameters(params: Map<String, Any?>, paramsEncoding: String): ByteArray{
        val encodedParams = JSONObject()
        try {
            for ((key, value) in params.entries) {
                Log.d(TAG, "entry.getKey() = $key")
                Log.d(TAG, "entry.getValue() = $value")
                if (key != null && value != null)
                    encodedParams.put(key, value)
            }
            return encodedParams.toString().toByteArray(charset(paramsEncoding))
        } catch (uee: UnsupportedEncodingException) {
            Log.e(TAG, "UnsupportedEncodingException ${uee.message}")
        } catch (je: JSONException) {
            Log.e(TAG, "JSONException ${je.message}")
        }

        return ByteArray(0)
    }

    companion object {
        private val TAG = SplayJsonRequest::class.java.simpleName
    }

}
