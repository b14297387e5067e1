/*
 * Drives account recovery end to end against the test server. A name is looked up and the last
 * four digits of its mobile are checked; then a one-time code and a new password are entered, and
 * the login screen logs in with the new password. Each step is reached by tapping through the
 * steps before it inside one AuthenActivity, and screen<T>() is used to get the step now shown as
 * type T, so the steps must run in this order. The test and the screens share the server's
 * accounts and recorded codes.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.DialogInterface
import com.google.android.material.textfield.TextInputLayout
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.AuthenActivity
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost.logIn
import com.valraren.tienkiemphithien.AppHost.newName
import com.valraren.tienkiemphithien.AppHost.openLoginScreen
import com.valraren.tienkiemphithien.AppHost.server
import com.valraren.tienkiemphithien.AppHost.startGame
import com.valraren.tienkiemphithien.AppHost.tap
import com.valraren.tienkiemphithien.AppHost.waitFor
import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ForgotPasswordTest : AppTest() {

    // Job 10: find the account, prove the mobile's last digits, the code, a new password, log in.
    @Test
    fun resetPasswordByMobileThenLogInWithIt() {
        val game = startGame()
        val name = newName("forgot")
        val mobile = newMobile()
        server.addAccount(name, "old12345", mobile, null)
        val screen = openLoginScreen(game)
        val digits = lastDigitsScreen(screen, name)
        // The notice shows the mobile with its last four digits masked, e.g. 0912345678 shown as
        // 091234****.
        assertTrue(digits.text(R.id.tv_forgot_notice).contains(mobile.dropLast(4) + "****"))
        digits.type(R.id.edt_last_digits, mobile.takeLast(4))
        tap(digits.view(R.id.btn_next))

        val code = screen.screen<ForgotPassS2Fragment>()
        // The code is read back from the server for this name; the !! fails the test if the digits
        // step sent no code.
        code.type(R.id.edt_otp_full, server.lastOtp(name)!!)
        tap(code.view(R.id.btn_next))
        val newPassword = screen.screen<ForgotPassS3Fragment>()
        newPassword.type(R.id.edt_password, "new12345")
        (newPassword.view(R.id.password_confirm_float_label) as TextInputLayout).editText!!.setText("new12345")
        tap(newPassword.view(R.id.btn_reset_pw))
        assertEquals(screen.getString(R.string.update_password_successfully), alertMessage())
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE))

        assertTrue(screen.isFinishing)
        // Finishing the reset starts the login screen for a result; the test builds that activity
        // from the started intent to log in with the new password.
        val again = shadowOf(screen).nextStartedActivityForResult
        assertEquals(10024, again.requestCode)
        val login = Robolectric.buildActivity(AuthenActivity::class.java, again.intent).setup().get()
        logIn(login, name, "new12345")
        waitFor("the login") { PlatformHelper.received.isNotEmpty() }
        // Exactly one login result must reach the game: the one matching the session now saved.
        assertEquals(listOf(loginOfSavedSession(game)), PlatformHelper.received)
    }

    // Digits that do not end the account's mobile: the server's message, no code sent, no step 2.
    @Test
    fun wrongLastDigitsStayOnTheStep() {
        val game = startGame()
        val name = newName("forgot")
        val mobile = newMobile()
        server.addAccount(name, "old12345", mobile, null)
        val digits = lastDigitsScreen(openLoginScreen(game), name)
        // Adds one to the real last four digits and pads to four, so the value always differs:
        // 5678 gives 5679, and 9999 wraps to 0000.
        digits.type(R.id.edt_last_digits, "%04d".format((mobile.takeLast(4).toInt() + 1) % 10000))
        tap(digits.view(R.id.btn_next))

        waitFor("the message") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The digits do not match the account's mobile number", ShadowToast.getTextOfLatestToast())
        // No code recorded for the name shows the request stopped at the digits check.
        assertNull(server.lastOtp(name))
        assertTrue(digits.isResumed)
    }

    // An unknown name is refused; an account with neither mobile nor email gets the missing-info screen.
    @Test
    fun accountLookupBranches() {
        val game = startGame()
        val screen = openLoginScreen(game)
        tap(screen.screen<LoginFragment>().view(R.id.txt_forgot_pass))
        val find = screen.screen<ForgotPassFragment>()
        find.type(R.id.edt_username, newName("nobody"))
        tap(find.view(R.id.btn_next))
        waitFor("the message") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(screen.getString(R.string.account_not_exist), ShadowToast.getTextOfLatestToast())

        val bare = newName("bare")
        server.addAccount(bare, "old12345", null, null)
        find.type(R.id.edt_username, bare)
        tap(find.view(R.id.btn_next))
        // The same find step is reused: typing replaces the unknown name, and getting
        // MissingInfoAccountFragment from screen<T>() is the check that the missing-info step is
        // shown.
        screen.screen<MissingInfoAccountFragment>()
    }

    /**
     * Taps the forgot-password link on the login step and submits the name, returning the
     * last-digits step; the return type fixes the type screen<T>() expects.
     */
    private fun lastDigitsScreen(screen: AuthenActivity, name: String): ForgotPassS1Fragment {
        tap(screen.screen<LoginFragment>().view(R.id.txt_forgot_pass))
        val find = screen.screen<ForgotPassFragment>()
        find.type(R.id.edt_username, name)
        tap(find.view(R.id.btn_next))
        return screen.screen()
    }
}
