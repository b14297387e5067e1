/*
 * Checks that purchases made for an account are reported to the tracker once the device logs in
 * again by itself. The test logs in, records two purchases on the server and sees two unreported
 * entries on the tracker. It then restarts the game and opens login, which logs in by check
 * device, and waits for the count to reach zero. call is the shared HTTPS helper for both
 * endpoints.
 */
package com.valraren.gamesdk.core

import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** After a login by check device the SDK reports the account's web purchases to the tracker host. */
class PurchaseReportTest : AppTest() {
    @Test
    fun purchasesAreReportedAfterALoginByCheckDevice() {
        val name = AppHost.newName("buyer")
        AppHost.server.addAccount(name, "secret12", null, null)
        val game = AppHost.startGame()
        AppHost.logIn(AppHost.openLoginScreen(game), name, "secret12")
        AppHost.waitFor("the login") { PlatformHelper.received.isNotEmpty() }
        val token = SplayGameSDK.defaultInstance!!.preferenceHelper!!.accessToken
        // Two purchases with distinct transaction ids, the user name plus "a" and plus "b", so the
        // tracker counts two.
        for (order in listOf("a", "b")) {
            call("https://primary-api.example/billingapiv4/server/from_inapp.aspx", "api_key=${AppHost.API_KEY}" +
                    "&access_token=$token&transaction_id=$name$order&verification_info=x%7Cpack_20000&amount=20000")
        }
        assertEquals(2, unreported(token))

        // The next start knows the device: check device logs in, and both purchases end up reported.
        AppHost.startGame()
        PlatformHelper.getSdk()._QdopenLogin()
        AppHost.waitFor("the login by check device") { PlatformHelper.received.isNotEmpty() }
        AppHost.waitFor("the purchases reported") { unreported(token) == 0 }
    }

    /**
     * Counts the entries of the tracker's "data" array for this token; the count drops to zero
     * once the SDK has reported them.
     */
    private fun unreported(token: String) =
            call("https://tracker-host.example/ads/v1/lpm?api_key=${AppHost.API_KEY}&access_token=$token", null)
                    .getJSONArray("data").length()

    /**
     * With a form, writes it as the request body, which makes the connection send a POST; with
     * null, the URL is read as a GET. Either way the reply must parse as a JSON object.
     */
    private fun call(url: String, form: String?): JSONObject {
        val http = URL(url).openConnection() as HttpsURLConnection
        if (form != null) {
            http.doOutput = true
            http.outputStream.use { it.write(form.toByteArray()) }
        }
        return JSONObject(http.inputStream.use { it.readBytes().decodeToString() })
    }
}
