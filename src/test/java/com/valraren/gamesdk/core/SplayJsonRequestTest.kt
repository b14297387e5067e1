/*
 * Checks how SplayJsonRequest builds request bodies and headers and how it parses replies. The
 * constructor without an API key sends a URL-encoded form. The one with an API key sends a JSON
 * object and adds Content-Type and apiKey headers. Both drop null parameter values, and no
 * parameters give an empty body. A reply that does not parse as a JSON object becomes a
 * ParseError.
 */
package com.valraren.gamesdk.core

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.valraren.tienkiemphithien.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SplayJsonRequestTest : AppTest() {
    private val ignore = Response.Listener<JSONObject> {}

    @Test
    fun bodiesLeaveOutTheParamsThatAreNull() {
        // SplayNetworkHelper fills its params maps with values that may be null (agency, advertising id ...).
        val form = SplayJsonRequest(Request.Method.POST, "https://primary-api.example/accountapiv4/server/login",
                linkedMapOf("api_key" to "k", "agency_id" to null, "username" to "a b&c", "tracking_id" to null), ignore, null)
        // Values are URL-encoded, so "a b&c" becomes "a+b%26c", and every pair ends with "&", the
        // last one included.
        assertEquals("api_key=k&username=a+b%26c&", String(form.body))
        assertEquals(mapOf("User-agent" to "SplaySDK"), form.headers)

        val json = SplayJsonRequest(Request.Method.POST, "https://tracker-host.example/ads/v1/log",
                linkedMapOf("eventName" to "login", "uid" to null, "idsite" to 1001L), "k", ignore, null)
        // The Long 1001 reads back from the parsed JSON as an Int, hence the Int in the expected
        // map.
        assertEquals(mapOf("eventName" to "login", "idsite" to 1001), JSONObject(String(json.body)).let { o -> o.keys().asSequence().associateWith { o.get(it) } })
        assertEquals(mapOf("User-agent" to "SplaySDK", "Content-Type" to "application/json", "apiKey" to "k"), json.headers)

        // With no params at all the body is empty.
        assertEquals(0, SplayJsonRequest(Request.Method.POST, "https://primary-api.example/", mapOf<String, String?>(), ignore, null).body.size)
        // The JSON form also accepts a null map and still gives an empty body.
        assertEquals(0, SplayJsonRequest(Request.Method.POST, "https://tracker-host.example/", null, "k", ignore, null).body.size)
    }

    @Test
    fun aReplyThatIsNotJsonIsAParseError() {
        val request = SplayJsonRequest(Request.Method.GET, "https://primary-api.example/", mapOf(), ignore, null)
        // Volley's network thread calls this protected member.
        val parseNetworkResponse = SplayJsonRequest::class.java.getDeclaredMethod("parseNetworkResponse", NetworkResponse::class.java)
                .apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        fun parse(body: String) = parseNetworkResponse.invoke(request, NetworkResponse(body.toByteArray())) as Response<JSONObject>
        // HTML, an empty body and a JSON array all fail, since only a JSON object is accepted.
        for (body in listOf("<html>502 Bad Gateway</html>", "", "[1,2]")) {
            val response = parse(body)
            assertFalse(body, response.isSuccess)
            assertTrue(body, response.error is ParseError)
        }
        // The accented text must come back intact; the body was written as UTF-8 here, so it must
        // also be decoded as UTF-8.
        val ok = parse("""{"status":true,"error_code":0,"message":"Xin chào"}""")
        assertEquals("Xin chào", ok.result!!.getString("message"))
    }
}
