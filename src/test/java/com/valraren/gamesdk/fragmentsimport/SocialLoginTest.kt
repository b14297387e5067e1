/*
 * Runs Facebook and Google sign-in through AuthenActivity with the real client libraries. Each
 * test taps a sign-in button and takes the activity the library started for a result. It then
 * feeds a result intent back with receiveResult, as the platform does when that activity returns.
 * The Facebook path then asks the Graph API for the user, which ShadowGraphRequest answers from
 * its me object, so me must be set before the result is delivered. Success is checked by the user
 * name saved in preferences and the single login line the game received.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import com.facebook.login.FacebookLoginResults
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost.newName
import com.valraren.tienkiemphithien.AppHost.openLoginScreen
import com.valraren.tienkiemphithien.AppHost.server
import com.valraren.tienkiemphithien.AppHost.startGame
import com.valraren.tienkiemphithien.AppHost.tap
import com.valraren.tienkiemphithien.AppHost.waitFor
import com.valraren.tienkiemphithien.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Facebook and Google sign-in: the client libraries are the real ones; their own screens and
 * services are not here, so each test hands the library the result its sign-in activity returns.
 */
@Config(shadows = [ShadowGraphRequest::class], instrumentedPackages = ["com.facebook"])
class SocialLoginTest : AppTest() {

    /** The data Google's sign-in activity returns for a signed-in account. */
    private fun googleSignedIn(googleId: String): Intent {
        // Builds the account the library reads from the result, with an expiry one hour after now,
        // in epoch seconds.
        val account = GoogleSignInAccount.zaa(googleId, null, "$googleId@gmail.example", "Player $googleId", null, null, null,
                System.currentTimeMillis() / 1000 + 3600, googleId, emptySet())
        // The library reads the account and the status from these two extras.
        return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    /** Taps the Google button and returns the sign-in activity the library started. */
    private fun startGoogleSignIn(screen: AuthenActivity): Intent {
        tap(screen.findViewById(R.id.btn_gg))
        // The next activity started for a result is taken to be the sign-in one, so nothing else
        // may be started in between.
        return shadowOf(screen).nextStartedActivityForResult.intent
    }

    private fun assertLoggedInAs(userName: String) {
        waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
        // No context is passed, so this uses the instance the login already created; the !! fails
        // the test if there is none.
        val prefs = SplayPrefHelper.getInstance(null)!!
        assertEquals(userName, prefs.userName)
        // The game gets one line whose username field holds the saved user id, not the user name,
        // and whose accountType is 0.
        assertEquals(listOf("loginResult {accessToken=${prefs.accessToken}, username=${prefs.userId}, accountType=0}"),
                PlatformHelper.received)
    }

    @Test
    fun facebookLoginLogsInTheGraphUser() {
        val screen = openLoginScreen(startGame())
        tap(screen.findViewById(R.id.btn_fb))
        val facebook = shadowOf(screen).nextStartedActivityForResult.intent
        // The unique id here becomes the saved user name with an fb prefix, as checked below.
        val facebookId = newName("")
        // Set before the result is delivered, because the login asks the Graph API for this user
        // after it receives the result.
        ShadowGraphRequest.me = JSONObject().put("id", facebookId).put("email", "fb$facebookId@example.com").put("name", "Fb User")
        shadowOf(screen).receiveResult(facebook, Activity.RESULT_OK, FacebookLoginResults.granted(facebook, facebookId))
        assertLoggedInAs("fb$facebookId")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun facebookLoginWhoseGraphRequestFailsShowsTheNetworkError() {
        val screen = openLoginScreen(startGame())
        tap(screen.findViewById(R.id.btn_fb))
        val facebook = shadowOf(screen).nextStartedActivityForResult.intent
        ShadowGraphRequest.me = null
        // With me null the Graph request fails, and the login must stop with the network error and
        // send the game nothing.
        shadowOf(screen).receiveResult(facebook, Activity.RESULT_OK, FacebookLoginResults.granted(facebook, newName("")))
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(screen.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), PlatformHelper.received)
    }

    @Test
    fun googleLoginLogsInTheSignedInAccount() {
        val screen = openLoginScreen(startGame())
        val signIn = startGoogleSignIn(screen)
        val googleId = newName("")
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, googleSignedIn(googleId))
        assertLoggedInAs("gg$googleId")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun googleResultCanceledOrOfflineLogsNobodyIn() {
        val screen = openLoginScreen(startGame())
        // A canceled sign-in carries no data intent.
        shadowOf(screen).receiveResult(startGoogleSignIn(screen), Activity.RESULT_CANCELED, null)
        assertEquals(screen.getString(R.string.user_canceled), ShadowToast.getTextOfLatestToast())

        val signIn = startGoogleSignIn(screen)
        // The network is removed after sign-in has started, so the offline case is met only when
        // the result arrives.
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, googleSignedIn(newName("")))
        assertEquals(screen.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), PlatformHelper.received)
    }

    @Test
    fun lockedGoogleAccountShowsTheLockedDialog() {
        val first = openLoginScreen(startGame())
        val googleId = newName("")
        shadowOf(first).receiveResult(startGoogleSignIn(first), Activity.RESULT_OK, googleSignedIn(googleId))
        assertLoggedInAs("gg$googleId")
        // Locks the account on the server after its first login, with the message the dialog must
        // show.
        server.lock("gg$googleId", "Locked: unusual payments")

        // A second login screen, built from the same intent, logs in with the same Google id
        // again.
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, first.intent).setup().get()
        shadowOf(screen).receiveResult(startGoogleSignIn(screen), Activity.RESULT_OK, googleSignedIn(googleId))
        waitFor("the locked dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Locked: unusual payments", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lbl_content).text.toString())
        // The saved user id is empty after the refused login.
        assertEquals("", SplayPrefHelper.getInstance(null)!!.userId)
        // received still holds only the first login's line, so the locked login sent the game
        // nothing.
        assertEquals(1, PlatformHelper.received.size)
    }
}
