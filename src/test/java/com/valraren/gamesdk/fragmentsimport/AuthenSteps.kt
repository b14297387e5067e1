/*
 * Shared steps for the SDK's login, register and bind screens, written as top-level extensions and
 * functions. screen waits until a fragment of the given type is resumed, directly in the activity
 * or one level down. The view, type and text helpers then act on views by id inside that fragment.
 * The login helpers clear PlatformHelper.received after logging in, so later assertions compare
 * only new messages, and the expected login text is rebuilt from the saved preferences.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.ProgressDialog
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAlertDialog

/** Steps on the SDK's screens shared by the tests of this package. */

/** The screen of this type once it is shown, in the activity's container or in one of its screens. */
inline fun <reified T : Fragment> AuthenActivity.screen(): T {
    var shown: T? = null
    AppHost.waitFor(T::class.java.simpleName) {
        // Also looks one level into each fragment's child manager, so screens nested in a
        // container fragment are found; deeper nesting is not searched.
        shown = supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                .filterIsInstance<T>().firstOrNull { it.isResumed }
        // Only a resumed fragment counts, so a screen that is still being replaced is not
        // returned.
        shown != null
    }
    return shown!!
}

/**
 * requireView throws if the fragment has no view yet, so use these helpers only on a screen
 * returned by screen().
 */
fun Fragment.view(id: Int): View = requireView().findViewById(id)

fun Fragment.type(id: Int, text: String) = (view(id) as TextView).setText(text)

fun Fragment.text(id: Int) = (view(id) as TextView).text.toString()

/** The account form of the register and bind screens: name, password twice, terms accepted. */
fun Fragment.fillAccountForm(name: String, password: String, acceptTerms: Boolean = true) {
    type(R.id.edt_username, name)
    // The password confirmation below is reached through its TextInputLayout's edit text, and the
    // terms box is set to acceptTerms.
    type(R.id.edt_password, password)
    (view(R.id.password_confirm_float_label) as TextInputLayout).editText!!.setText(password)
    (view(R.id.chbox_tos) as CheckBox).isChecked = acceptTerms
}

/** The message of the alert dialog shown next (the loading spinner is an AlertDialog too). */
fun alertMessage(): String {
    AppHost.waitFor("an alert dialog") {
        // Skips the loading spinner, which is a ProgressDialog and so also an AlertDialog, as well
        // as any dialog no longer showing.
        ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !is ProgressDialog && it.isShowing }
    }
    // Reads the message view from the dialog's own layout.
    return ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message).text.toString()
}

/** A mobile number no other test has used, in the form the mobile screens accept. */
fun newMobile() = "09%08d".format(System.nanoTime() % 100000000)

/** Fast login from the login screen; returns the guest's user id, which the prefs now hold. */
fun guestLogIn(game: MainActivity): String {
    val screen = AppHost.openLoginScreen(game)
    AppHost.tap(screen.screen<LoginFragment>().view(R.id.btn_guest_login))
    AppHost.waitFor("the guest login") { PlatformHelper.received.isNotEmpty() }
    // Clears the guest login message so callers see only what comes next.
    PlatformHelper.received.clear()
    // Read after the login finished, when the prefs hold the guest's id.
    return SplayPrefHelper.getInstance(game)!!.userId
}

/** What the game receives for a login with the session the prefs hold. */
fun loginOfSavedSession(game: MainActivity): String {
    val prefs = SplayPrefHelper.getInstance(game)!!
    // The username part carries the user id, not the name, and the account type is always 0.
    return "loginResult {accessToken=${prefs.accessToken}, username=${prefs.userId}, accountType=0}"
}

/** Fills the bind screen with a free name, binds, and taps the success screen's finish. */
fun bindGuest(screen: AuthenActivity, name: String) {
    val form = screen.screen<RegisterGuestAccountFragment>()
    form.fillAccountForm(name, "secret123")
    AppHost.tap(form.view(R.id.btn_register))
    // The success screen that follows the submitted form must show the chosen name before
    // finishing.
    val success = screen.screen<RegisterSuccessFragment>()
    assertEquals(name, success.text(R.id.tv_username))
    AppHost.tap(success.view(R.id.btn_finish))
}

/** The guest's own account now has the name, and the game logged in with it. */
fun assertGuestBound(game: MainActivity, screen: AuthenActivity, guestId: String, name: String) {
    assertEquals(name, SplayPrefHelper.getInstance(game)!!.userName)
    // Binding keeps the guest's user id; only the name changes.
    assertEquals(guestId, SplayPrefHelper.getInstance(game)!!.userId)
    assertEquals(listOf(loginOfSavedSession(game)), PlatformHelper.received)
    assertTrue(screen.isFinishing)
}
