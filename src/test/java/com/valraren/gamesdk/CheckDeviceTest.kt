/*
 * End-to-end Robolectric tests of _QdopenLogin on a device the test server may already know. A
 * known account logs in with no screen, and a guest gets a reminder dialog. A locked account gets
 * a locked dialog and is left with an empty stored access token, and an unknown device opens the
 * login activity. Most tests first log in through the real login screen so the server records the
 * device, then start the game again and call the SDK. PlatformHelper.received collects the login
 * results handed to the game, and AppHost.waitFor polls because server replies arrive
 * asynchronously.
 */
package com.valraren.gamesdk

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import com.valraren.tienkiemphithien.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 2: _QdopenLogin → showLoginForm → check device. */
class CheckDeviceTest : AppTest() {

    /** Logs in on this device through the login screen, so the server knows the device. */
    private fun logInOnThisDevice(user: String?, password: String = "secret12") {
        // Each call starts the game afresh and opens the login screen from it.
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        // A null user presses the guest button instead of typing credentials.
        if (user == null) AppHost.tap(screen.findViewById(R.id.btn_guest_login)) else AppHost.logIn(screen, user, password)
        // received fills only once the server's reply has been handed to the game.
        AppHost.waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
    }

    /** The dialog with a custom layout (not the loading one) that is showing now. */
    private fun customDialog(): AlertDialog? =
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.lbl_content) != null }

    @Test
    fun knownDeviceLogsStraightIn() {
        val user = AppHost.newName("known")
        // addAccount returns the account id, which the login result reports as its username.
        val id = AppHost.server.addAccount(user, "secret12", null, null)
        logInOnThisDevice(user)
        val first = PlatformHelper.received.single()
        // The result string doubles as the failure message; the registered account reports
        // accountType=0, while the guest below reports 1.
        assertTrue(first, first.endsWith(", username=$id, accountType=0}"))

        val game = AppHost.startGame()
        // The SDK's login entry point, called the way the game calls it.
        PlatformHelper.getSdk()._QdopenLogin()
        AppHost.waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
        // Exactly the first login's result, and nothing else.
        assertEquals(listOf(first), PlatformHelper.received)
        // No activity was started, so the login screen was skipped.
        assertNull("the login screen opened", shadowOf(game).nextStartedActivity)
    }

    @Test
    fun guestDeviceGetsTheReminderAndEitherButtonLogsIn() {
        logInOnThisDevice(null)
        val guest = PlatformHelper.received.single()
        assertTrue(guest, guest.endsWith("accountType=1}"))

        // The whole flow runs once per button, with a fresh game start each time.
        for (button in listOf(R.id.btn_guest_login, R.id.btn_ok)) {
            val game = AppHost.startGame()
            PlatformHelper.getSdk()._QdopenLogin()
            AppHost.waitFor("the guest reminder") { customDialog() != null }
            val dialog = customDialog()!!
            assertEquals(game.getString(R.string.fast_login_account), dialog.findViewById<TextView>(R.id.lbl_content).text.toString())
            // Nothing reaches the game while the reminder is up.
            assertTrue(PlatformHelper.received.isEmpty())
            // Back does not close it: only its buttons do.
            dialog.onBackPressed()
            assertTrue(dialog.isShowing)
            AppHost.tap(dialog.findViewById(button))
            // Either button reports the same guest result.
            assertEquals(listOf(guest), PlatformHelper.received)
            val started = shadowOf(game).nextStartedActivity
            // Only the OK button also starts an activity, flagged to update the profile; the guest
            // button starts nothing.
            if (button == R.id.btn_ok) {
                assertTrue(started.getBooleanExtra(Constants.SPLAY_PROFILE_UPDATE, false))
            } else {
                assertNull(started)
            }
        }
    }

    @Test
    fun lockedAccountShowsTheLockedDialogAndEndsTheSession() {
        val user = AppHost.newName("locked")
        AppHost.server.addAccount(user, "secret12", null, null)
        logInOnThisDevice(user)
        // The lock comes after the device is known, so the next device check finds a locked
        // account.
        AppHost.server.lock(user, "Locked by the test")

        AppHost.startGame()
        PlatformHelper.getSdk()._QdopenLogin()
        AppHost.waitFor("the locked dialog") { customDialog() != null }
        assertEquals("Locked by the test", customDialog()!!.findViewById<TextView>(R.id.lbl_content).text.toString())
        // Back must leave the locked dialog open.
        customDialog()!!.onBackPressed()
        assertNotNull("Back closed the locked dialog", customDialog())
        assertTrue(PlatformHelper.received.isEmpty())
        // The session ends: the game gets no login result and the stored access token is empty.
        assertEquals("", SplayGameSDK.defaultInstance!!.preferenceHelper!!.accessToken)
    }

    @Test
    fun loginOpenedBeforeTheConfigurationArrivesWaitsForIt() {
        // A new process has no configuration yet, so _QdopenLogin is called before it arrives.
        AppHost.newProcess()
        val game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PlatformHelper.getSdk()._QdopenLogin()
        // Waits until the configuration has been fetched.
        AppHost.waitFor("configuration") { SplayGameSDK.defaultInstance!!.configuration != null }
        // Advances the main looper's clock by three seconds, so main-thread work posted with a
        // delay up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        AppHost.waitFor("the login screen") { shadowOf(game).peekNextStartedActivityForResult() != null }
    }

    @Test
    fun unknownDeviceOpensTheLoginScreen() {
        // Nothing has logged in on this device, so the server does not know it.
        val game = AppHost.startGame()
        PlatformHelper.getSdk()._QdopenLogin()
        AppHost.waitFor("the login screen") { shadowOf(game).peekNextStartedActivityForResult() != null }
        val started = shadowOf(game).nextStartedActivityForResult
        assertEquals(AuthenActivity::class.java.name, started.intent.component!!.className)
        // The same request code is expected when the language change restarts the login screen.
        assertEquals(10024, started.requestCode)
        // The login methods offered, in this order, travel as a string list extra.
        assertEquals(listOf("LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"),
                started.intent.getStringArrayListExtra("com.valraren.gamesdk.login.methods"))
        assertTrue(PlatformHelper.received.isEmpty())
    }
}
