/*
 * Checks the SDK's logout as the game calls it through the engine bridge. loggedInGame logs in
 * with a fresh account and clears PlatformHelper.received, so each test sees only what logout
 * produces. One test follows a successful logout to a relogin message and a new login screen, then
 * checks that a restart does not log in by itself. The other stops the server and checks that the
 * session is cleared anyway, with only a logged error.
 */
package com.valraren.gamesdk

import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import com.valraren.tienkiemphithien.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Job 13: _Qdlogout → the server's logout → SampleReceiver → PlatformHelper.relogin. */
class LogoutTest : AppTest() {

    private fun loggedInGame(): MainActivity {
        val user = AppHost.newName("player")
        AppHost.server.addAccount(user, "secret12", null, null)
        val game = AppHost.startGame()
        AppHost.logIn(AppHost.openLoginScreen(game), user, "secret12")
        AppHost.waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
        // Clearing the login message makes the later checks on received see only the logout's
        // messages.
        PlatformHelper.received.clear()
        return game
    }

    @Test
    fun logoutEndsTheSessionAndTheGameLogsInAgain() {
        val game = loggedInGame()
        PlatformHelper.getSdk()._Qdlogout("")
        AppHost.waitFor("the relogin") { PlatformHelper.received.isNotEmpty() }
        assertEquals(listOf("relogin"), PlatformHelper.received)
        assertEquals(game.getString(R.string.logout_success_vi), ShadowToast.getTextOfLatestToast())
        assertEquals("", SplayGameSDK.defaultInstance!!.preferenceHelper!!.userId)
        // Logout opens the login screen for a result with request code 10024.
        val loginScreen = shadowOf(game).nextStartedActivityForResult
        assertEquals(AuthenActivity::class.java.name, loginScreen.intent.component!!.className)
        assertEquals(10024, loginScreen.requestCode)
        // Drops the recorded start so nothing stale remains on the game's shadow.
        shadowOf(game).clearNextStartedActivities()

        // The server ended the device's session: the next start does not log in by itself.
        val restarted = AppHost.startGame()
        PlatformHelper.getSdk()._QdopenLogin()
        AppHost.waitFor("the login screen") { shadowOf(restarted).nextStartedActivity != null }
        assertTrue(PlatformHelper.received.isEmpty())
    }

    @Test
    fun failedLogoutStillClearsTheSession() {
        val game = loggedInGame()
        // With the server stopped the logout request fails, yet the session must still be emptied
        // locally.
        AppHost.stopServer()
        PlatformHelper.getSdk()._Qdlogout("")
        AppHost.waitFor("the session to be cleared") { SplayGameSDK.defaultInstance!!.preferenceHelper!!.userId.isEmpty() }
        assertEquals("", SplayGameSDK.defaultInstance!!.preferenceHelper!!.accessToken)
        // The failure reaches the game only as a log line under the splaySdk tag; no relogin and
        // no login screen follow.
        AppHost.waitFor("the game's logout error") { ShadowLog.getLogsForTag("splaySdk").any { it.msg == "onLogoutError" } }
        assertTrue(PlatformHelper.received.isEmpty())
        assertNull(shadowOf(game).nextStartedActivity)
    }
}
