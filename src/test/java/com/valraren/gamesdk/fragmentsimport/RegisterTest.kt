/*
 * Covers account creation from the login screen. It tests registering with a name, a taken name
 * answered by server suggestions, the form's checks, registering by mobile with a one-time code,
 * and turning a logged-in guest into a full account. Each test starts the game, opens
 * AuthenActivity and taps through its steps, getting the current step with screen<T>(), so the
 * order of taps decides which fragment is expected next. The test server is shared state: accounts
 * added to it make names taken, and the codes it records are read back to fill the confirmation
 * field. Outcomes are checked in the saved preferences, in PlatformHelper.received and in whether
 * the screen finishes.
 */
package com.valraren.gamesdk.fragmentsimport

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost.newName
import com.valraren.tienkiemphithien.AppHost.openLoginScreen
import com.valraren.tienkiemphithien.AppHost.server
import com.valraren.tienkiemphithien.AppHost.startGame
import com.valraren.tienkiemphithien.AppHost.tap
import com.valraren.tienkiemphithien.AppHost.waitFor
import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppTest() {

    // Job 7: the register tab, a taken name, a suggested one picked, the success screen's finish.
    @Test
    fun registerWithSuggestedNameThenFinishLogsIn() {
        val game = startGame()
        val screen = openLoginScreen(game)
        val duplicate = suggestionsScreen(screen)
        // The suggestions are RadioButtons in this group, and the server is expected to offer
        // exactly three.
        val suggestions = duplicate.view(R.id.radio_group_username) as RadioGroup
        assertEquals(3, suggestions.childCount)
        val choice = (suggestions.getChildAt(1) as RadioButton).text.toString()
        // Clicking the second suggestion must copy its text into the name field, which the next
        // assertion checks.
        suggestions.getChildAt(1).performClick()
        assertEquals(choice, duplicate.text(R.id.edt_username))
        tap(duplicate.view(R.id.btn_register))

        val success = screen.screen<RegisterSuccessFragment>()
        assertEquals(choice, success.text(R.id.tv_username))
        tap(success.view(R.id.btn_finish))
        // The chosen suggestion, not the taken name, ends up as the saved user name.
        assertEquals(choice, SplayPrefHelper.getInstance(game)!!.userName)
        assertEquals(listOf(loginOfSavedSession(game)), PlatformHelper.received)
        assertTrue(screen.isFinishing)
    }

    // The refresh icon of the suggestions asks the server again (-30) and shows its new names.
    @Test
    fun refreshIconReplacesTheSuggestions() {
        val duplicate = suggestionsScreen(openLoginScreen(startGame()))
        val group = duplicate.view(R.id.radio_group_username) as RadioGroup
        // Reads the current suggestion texts each time it is called, so the wait below sees the
        // group once it has been refilled.
        val names = { (0 until group.childCount).map { (group.getChildAt(it) as RadioButton).text.toString() } }
        val first = names()
        val field = duplicate.view(R.id.edt_username)
        // A down then an up touch at x = field width, y = 1, i.e. on the right edge of the name
        // field, where the test expects the refresh icon.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, field.width.toFloat(), 1f, 0))
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.width.toFloat(), 1f, 0))

        // Passes only once the group holds names different from the first list.
        waitFor("new suggestions") { names() != first }
        assertEquals(3, names().size)
    }

    // The form gates the request: without the terms accepted the name is not registered.
    @Test
    fun registerFormBlocksTheCallWhenACheckFails() {
        val game = startGame()
        val screen = openLoginScreen(game)
        tap(screen.findViewById(R.id.btn_tab_register))
        val form = screen.screen<RegisterAccountFragment>()
        val name = newName("reg")
        form.fillAccountForm(name, "secret123", acceptTerms = false)
        tap(form.view(R.id.btn_register))
        Thread.sleep(500) // a request, had one been sent, would have reached the server by now
        // Runs any reply handling posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        server.addAccount(name, "x", null, null) // throws if the name was registered
        // The form is still resumed, so no next step replaced it.
        assertTrue(form.isResumed)
        // The unchecked terms box is marked with an error.
        assertNotNull((form.view(R.id.chbox_tos) as CheckBox).error)
    }

    // Job 8: the register tab's mobile button, the mobile form, the code the server sent.
    @Test
    fun registerByMobileConfirmsTheCodeAndLogsIn() {
        val game = startGame()
        val screen = openLoginScreen(game)
        val mobile = newMobile()
        val confirm = confirmMobileScreen(screen, mobile)
        // Codes are recorded under the mobile number; the test types the code only once the server
        // holds one.
        waitFor("the code") { server.lastOtp(mobile) != null }
        confirm.type(R.id.edt_otp_full, server.lastOtp(mobile)!!)
        tap(confirm.view(R.id.btn_confirm))

        waitFor("the login") { PlatformHelper.received.isNotEmpty() }
        // An account registered by mobile is saved with the mobile as its user name.
        assertEquals(mobile, SplayPrefHelper.getInstance(game)!!.userName)
        assertEquals(listOf(loginOfSavedSession(game)), PlatformHelper.received)
        assertTrue(screen.isFinishing)
    }

    // A wrong code: the server's message, no login, the screen stays for another try.
    @Test
    fun wrongMobileCodeShowsTheServerMessage() {
        val game = startGame()
        val screen = openLoginScreen(game)
        val mobile = newMobile()
        val confirm = confirmMobileScreen(screen, mobile)
        waitFor("the code") { server.lastOtp(mobile) != null }
        // Adds one to the real code and pads to six digits, so the wrong code always differs:
        // 123456 gives 123457, 999999 wraps to 000000, and a leading zero is kept (012345 gives
        // 012346).
        val wrong = "%06d".format((server.lastOtp(mobile)!!.toInt() + 1) % 1000000)
        confirm.type(R.id.edt_otp_full, wrong)
        tap(confirm.view(R.id.btn_confirm))

        assertEquals("Wrong confirmation code", alertMessage())
        assertTrue(PlatformHelper.received.isEmpty())
        assertFalse(screen.isFinishing)
    }

    // Job 9 (profile-update route; the frag_guest_register route is in PurchaseTest): the guest's
    // own account becomes a full one.
    @Test
    fun guestBindsAccountFromProfileUpdate() {
        val game = startGame()
        val guestId = guestLogIn(game)
        // With SPLAY_PROFILE_UPDATE set, the screen is expected to open on the guest account form,
        // as the next test also shows with screen<RegisterGuestAccountFragment>().
        val intent = Intent(game, AuthenActivity::class.java).putExtra(Constants.SPLAY_PROFILE_UPDATE, true)
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get()
        val name = newName("bind")
        bindGuest(screen, name)
        assertGuestBound(game, screen, guestId, name)
    }

    // A taken name while binding: the suggestions screen binds the guest (not a new account).
    @Test
    fun guestBindWithTakenNameBindsASuggestion() {
        val game = startGame()
        val guestId = guestLogIn(game)
        val taken = newName("bind")
        // The name is taken before the form is submitted, so submitting leads to the suggestions
        // step.
        server.addAccount(taken, "other123", null, null)
        val intent = Intent(game, AuthenActivity::class.java).putExtra(Constants.SPLAY_PROFILE_UPDATE, true)
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get()
        val form = screen.screen<RegisterGuestAccountFragment>()
        form.fillAccountForm(taken, "secret123")
        tap(form.view(R.id.btn_register))

        val duplicate = screen.screen<DuplicateUsernameFragment>()
        // The first suggestion is picked instead of typing a name.
        val suggestion = (duplicate.view(R.id.radio_group_username) as RadioGroup).getChildAt(0)
        suggestion.performClick()
        tap(duplicate.view(R.id.btn_register))
        screen.screen<RegisterSuccessFragment>()
        // The saved user takes the suggested name but keeps the guest's id, so the guest was bound
        // rather than replaced by a new account, and the saved account type is 0.
        assertEquals((suggestion as RadioButton).text.toString(), SplayPrefHelper.getInstance(game)!!.userName)
        assertEquals(guestId, SplayPrefHelper.getInstance(game)!!.userId)
        assertEquals(0, SplayPrefHelper.getInstance(game)!!.accountType)
    }

    /**
     * Registers a name that was just added to the server, from the register tab, and returns the
     * duplicate-name step with its suggestions.
     */
    private fun suggestionsScreen(screen: AuthenActivity): DuplicateUsernameFragment {
        val taken = newName("reg")
        server.addAccount(taken, "other123", null, null)
        tap(screen.findViewById(R.id.btn_tab_register))
        val form = screen.screen<RegisterAccountFragment>()
        form.fillAccountForm(taken, "secret123")
        tap(form.view(R.id.btn_register))
        return screen.screen()
    }

    /**
     * Goes from the register tab to its mobile form, submits the mobile with a password and
     * returns the code confirmation step.
     */
    private fun confirmMobileScreen(screen: AuthenActivity, mobile: String): ConfirmMobileFragment {
        tap(screen.findViewById(R.id.btn_tab_register))
        tap(screen.screen<RegisterAccountFragment>().view(R.id.btn_mobile_register))
        val form = screen.screen<RegisterMobileFragment>()
        form.type(R.id.edt_mobile, mobile)
        form.type(R.id.edt_password, "secret123")
        tap(form.view(R.id.btn_register))
        return screen.screen()
    }
}
