/*
 * Exercises SplayGameSDK's public calls after the game started: avatar link and upload, Facebook
 * invite and post, the login screen's result, and the settings setters. The listener classes
 * record what the SDK reports. dialog turns a started Facebook activity into one comparable string
 * of request code, action and sorted parameters. Facebook calls start activities on the game, and
 * its Robolectric shadow records them. The invite only goes on after the test feeds the login
 * result back through handleActivityResult, as the host game must.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import com.facebook.FacebookActivity
import com.facebook.login.FacebookLoginResults
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppHost.logIn
import com.valraren.tienkiemphithien.AppHost.newName
import com.valraren.tienkiemphithien.AppHost.openLoginScreen
import com.valraren.tienkiemphithien.AppHost.server
import com.valraren.tienkiemphithien.AppHost.startGame
import com.valraren.tienkiemphithien.AppHost.waitFor
import com.valraren.tienkiemphithien.AppTest
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** The SDK's public calls beside the engine bridge, on SplayGameSDK.instance after the game started. */
class SplayGameSDKTest : AppTest() {

    /**
     * Keeps the last outcome as text so the test can wait until it is set.
     */
    private class Upload : OnUploadImageListener {
        var result: String? = null
        override fun onSuccess(message: String?) { result = "success: $message" }
        override fun onError() { result = "error" }
    }

    /**
     * Only errors are recorded; both success callbacks ignore their values.
     */
    private class Facebook : OnInviteFacebookListener, OnPostFacebookListener {
        val errors = mutableListOf<String?>()
        override fun onSuccess(requestId: String?, count: Int) {}
        override fun onSuccess(postId: String?) {}
        override fun onError(message: String?) { errors.add(message) }
    }

    /** The Facebook dialog started for a result: its request code, action and parameters. */
    private fun dialog(started: IntentForResult): String {
        val args = started.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!
        val params = args.getBundle("params")!!
        // Keys are sorted so the text does not depend on bundle order; for example, request code
        // 0xface + 1 prints as "64207 feed [link=...]".
        return "${started.requestCode} ${args.getString("action")} " + params.keySet().sorted().map { "$it=${params.get(it)}" }
    }

    @Test
    fun avatarLinkAndUploadBelongToTheLoggedInUser() {
        val game = startGame()
        val name = newName("avatar")
        val userId = server.addAccount(name, "secret12", null, null).toLong()
        logIn(openLoginScreen(game), name, "secret12")
        waitFor("the login") { PlatformHelper.received.isNotEmpty() }
        val sdk = SplayGameSDK.instance

        // The path splits the user id by millions and thousands: id 1234567 gives
        // .../avatar/account/1/1234/1234567/1234567.png.200.200.cache.
        assertEquals("http://avatars-host.example/avatar/account/${userId / 1000000}/${userId / 1000}/$userId/$userId.png.200.200.cache",
                sdk.getAvatarLink())

        // Fixed bytes sent Base64-encoded; the server must end up holding the same bytes.
        val image = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        val upload = Upload()
        sdk.uploadImage(Base64.getEncoder().encodeToString(image), upload)
        waitFor("the upload") { upload.result != null }
        assertEquals("success: Upload success", upload.result)
        assertArrayEquals(image, server.avatar(name))

        // With the server gone, the same upload reports onError instead.
        AppHost.stopServer()
        val failed = Upload()
        sdk.uploadImage(Base64.getEncoder().encodeToString(image), failed)
        waitFor("the failed upload") { failed.result != null }
        assertEquals("error", failed.result)
    }

    @Test
    fun inviteLogsInWithFacebookThenOpensTheGameRequestDialog() {
        val game = startGame()
        SplayGameSDK.instance.inviteFacebook(game, Facebook())
        // The invite first starts Facebook's login activity for a result with request code 0xface.
        val login = shadowOf(game).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, login.intent.component!!.className)
        assertEquals(0xface, login.requestCode)

        // The game forwards its activity results to the SDK, as the SDK asks of its host.
        SplayGameSDK.handleActivityResult(login.requestCode, Activity.RESULT_OK, FacebookLoginResults.granted(login.intent, "4242"))
        assertEquals("${0xface + 4} apprequests [filters=app_non_users, message=Mời bạn chơi game]",
                dialog(shadowOf(game).nextStartedActivityForResult))
    }

    @Test
    fun postOpensFacebooksShareDialogAndReportsANonActivityContext() {
        val game = startGame()
        val listener = Facebook()
        SplayGameSDK.instance.postFacebook("https://game.example/news", game, listener)
        assertEquals("${0xface + 1} feed [link=https://game.example/news]", dialog(shadowOf(game).nextStartedActivityForResult))

        // With an application context instead of an activity, nothing is started and the listener
        // gets exactly one error beginning "Exception ".
        SplayGameSDK.instance.postFacebook("https://game.example/news", game.applicationContext, listener)
        assertNull(shadowOf(game).nextStartedActivityForResult)
        assertTrue(listener.errors.toString(), listener.errors.single()!!.startsWith("Exception "))
    }

    @Test
    fun loginScreenCanceledReachesTheGameAsLoginCancel() {
        startGame()
        // Only the canceled result turns into a message: the RESULT_OK call adds nothing, so
        // received holds just the loginCancel entry.
        SplayGameSDK.handleActivityResult(10024, Activity.RESULT_OK, null)
        SplayGameSDK.handleActivityResult(10024, Activity.RESULT_CANCELED, null)
        waitFor("the cancel") { PlatformHelper.received.isNotEmpty() }
        assertEquals(listOf("loginResult(0, \"\", \"\", \"\") {msg=loginCancel}"), PlatformHelper.received)
    }

    @Test
    fun settersStoreInThePreferencesAndTheDeviceIdIsTheOneTheRequestsCarry() {
        val game = startGame()
        val sdk = SplayGameSDK.instance
        sdk.setEnableLog(true)
        // A null API key is stored as "", as the assertion below expects.
        sdk.setApiKeyPreference(null)
        sdk.setSandboxApiKeyPreference("sandbox-key-2")
        sdk.setServiceIDPreference(2002)
        // A newly initialized helper reads the stored values, so the setters must have written
        // them to the preferences.
        val stored = SplayPrefHelper().init(game)
        assertEquals(listOf(true, "", "sandbox-key-2", 2002L),
                listOf(stored.isEnableLogging, stored.apiKey, stored.sandboxApiKey, stored.serviceId))

        val deviceId = sdk.getDeviceID(game)
        assertTrue(deviceId.isNotEmpty())
        // The SDK's device id is the same non-empty value Utils.getDeviceId gives.
        assertEquals(Utils.getDeviceId(game), deviceId)
    }
}
