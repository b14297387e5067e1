/*
 * Drives the SDK's login screen end to end against the test server and checks what the game
 * receives. Each test starts the game, opens the login screen and acts on it. It then waits until
 * PlatformHelper.received holds a message or a dialog shows, and asserts on the saved session, the
 * received messages and whether the screen finished. The expected login text is rebuilt from the
 * session's current access token, so it must be built after the login completed. The mobile tests
 * share one setup that registers an unconfirmed number and brings up the confirmation screen with
 * a fresh code.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.fragmentsimport.ConfirmMobileFragment
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3, 4 and 11: the login screen's account, fast and mobile-confirmation logins. */
class LoginTest : AppTest() {

    /**
     * The SDK's saved session; the double-bang assertions make a test fail at once if starting the
     * game did not set the SDK up.
     */
    private fun session() = SplayGameSDK.defaultInstance!!.preferenceHelper!!

    /**
     * Expected login message for a user id and account type. For example, token "t1", id "42" and
     * type 0 give "loginResult {accessToken=t1, username=42, accountType=0}". The token is read at
     * call time, so call this only after the login finished.
     */
    private fun loginResult(userId: String, accountType: Int) =
            "loginResult {accessToken=${session().accessToken}, username=$userId, accountType=$accountType}"

    /**
     * The right password saves the server's user id as the session and sends one login message
     * with account type 0. The screen then closes with RESULT_OK.
     */
    @Test
    fun logInWithUserNameAndPassword() {
        val user = AppHost.newName("player")
        val id = AppHost.server.addAccount(user, "secret12", null, null)
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.logIn(screen, user, "secret12")
        AppHost.waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
        assertEquals(id, session().userId)
        assertEquals(listOf(loginResult(id, 0)), PlatformHelper.received)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    /**
     * A blank user name is stopped on the screen: only the user name field shows the empty-field
     * message, no loading dialog appears and the screen stays open.
     */
    @Test
    fun emptyFieldShowsTheValidatorMessageAndSendsNothing() {
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.logIn(screen, "", "secret12")
        val userName = screen.findViewById<TextInputLayout>(R.id.username_float_label)
        assertEquals(screen.getString(R.string.validator_empty), userName.error.toString())
        assertNull(screen.findViewById<TextInputLayout>(R.id.password_float_label).error)
        assertNull("the loading dialog showed", ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(screen.isFinishing)
    }

    /**
     * A rejected password shows a dialog with the login-error title and the server's own message.
     * Nothing is sent to the game and the access token stays empty.
     */
    @Test
    fun wrongPasswordShowsTheServersMessage() {
        val user = AppHost.newName("player")
        AppHost.server.addAccount(user, "secret12", null, null)
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.logIn(screen, user, "wrong123")
        // The dialog can exist before its title is set, so the wait is for a non-empty title
        // rather than for any dialog.
        AppHost.waitFor("the error dialog") { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title?.isNotEmpty() == true }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(screen.getString(R.string.title_login_err), dialog.title.toString())
        assertEquals("Wrong password", dialog.message.toString())
        assertTrue(PlatformHelper.received.isEmpty())
        assertEquals("", session().accessToken)
        assertFalse(screen.isFinishing)
    }

    /**
     * The guest button logs in without a form; the session's account type is 1 and the message
     * carries the id the server assigned.
     */
    @Test
    fun fastLoginLogsInAsGuest() {
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.tap(screen.findViewById(R.id.btn_guest_login))
        AppHost.waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
        assertEquals(1, session().accountType)
        assertEquals(listOf(loginResult(session().userId, 1)), PlatformHelper.received)
        assertTrue(screen.isFinishing)
    }

    /** Logs in with a mobile account that was registered but never confirmed: the login answers -49. */
    private fun confirmationScreen(mobile: String): AuthenActivity {
        val game = AppHost.startGame()
        var registered: JSONObject? = null
        // Registers straight through the network helper, so the account exists but is unconfirmed;
        // the callback sets registered, which the next wait polls.
        SplayNetworkHelper.getInstance()!!.registerByMobile(null, mobile, "secret12", { registered = it }, null)
        AppHost.waitFor("the registration") { registered != null }
        // The code from registration is kept so the wait below can tell when the screen has asked
        // for another one.
        val firstCode = AppHost.server.lastOtp(mobile)
        val screen = AppHost.openLoginScreen(game)
        AppHost.logIn(screen, mobile, "secret12")
        // The confirmation screen replaces the login form in the activity's container.
        AppHost.waitFor("the confirmation screen") { container(screen) is ConfirmMobileFragment }
        // The screen asks the server for a new code.
        AppHost.waitFor("a new code") { AppHost.server.lastOtp(mobile) != firstCode }
        return screen
    }

    /**
     * Entering the newest code and confirming logs in with the mobile number as user name and
     * account type 0.
     */
    @Test
    fun unconfirmedMobileIsConfirmedWithTheCodeAndLogsIn() {
        val mobile = AppHost.newName("09")
        val screen = confirmationScreen(mobile)
        // Only the newest code works here, because the screen asked the server for another after
        // the registration code.
        screen.findViewById<EditText>(R.id.edt_otp_full).setText(AppHost.server.lastOtp(mobile))
        AppHost.tap(screen.findViewById(R.id.btn_confirm))
        AppHost.waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
        assertEquals(mobile, session().userName)
        assertEquals(listOf(loginResult(session().userId, 0)), PlatformHelper.received)
        assertTrue(screen.isFinishing)
    }

    /**
     * A five-character code is rejected on the screen by a toast before any request. The six
     * characters "abcdef" pass that check, and the server answers with an error dialog.
     */
    @Test
    fun shortOrWrongCodeDoesNotLogIn() {
        val mobile = AppHost.newName("09")
        val screen = confirmationScreen(mobile)
        val otp = screen.findViewById<EditText>(R.id.edt_otp_full)
        // The toast is checked right after the tap with no wait, since this check runs on the
        // screen without the server.
        otp.setText(AppHost.server.lastOtp(mobile).substring(0, 5))
        AppHost.tap(screen.findViewById(R.id.btn_confirm))
        assertEquals(screen.getString(R.string.must_input_otp), ShadowToast.getTextOfLatestToast())

        otp.setText("abcdef")
        AppHost.tap(screen.findViewById(R.id.btn_confirm))
        AppHost.waitFor("the error dialog") { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title?.isNotEmpty() == true }
        assertEquals("Wrong confirmation code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Neither attempt sent a login to the game, and the screen stays open for another try.
        assertTrue(PlatformHelper.received.isEmpty())
        assertFalse(screen.isFinishing)
    }

    /**
     * The fragment now in the activity's container, used to tell which step the login screen is
     * on.
     */
    private fun container(screen: AuthenActivity): Fragment? = screen.supportFragmentManager.findFragmentById(R.id.container)
}
