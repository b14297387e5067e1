/*
 * Robolectric tests of the screens reached from the login activity. Switching the language
 * restarts the activity, and the register tab's links open web pages. The support sheet and the
 * locked-account dialog start a phone dial. A guest profile intent shows the account info, and
 * forgot-password handles an unknown account and one without contact details. Fragment screens are
 * read from the activity's container, and the dial tests first register a dialer activity so that
 * a dial intent has somewhere to resolve.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.fragments.AuthenFragment
import com.valraren.gamesdk.fragmentsimport.ForgotPassFragment
import com.valraren.gamesdk.fragmentsimport.GuestUserInfoFragment
import com.valraren.gamesdk.fragmentsimport.MissingInfoAccountFragment
import com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment
import com.valraren.gamesdk.fragmentsimport.SupportDialogFragment
import com.valraren.gamesdk.fragmentsimport.WebFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Job 16: the screens and dialogs reached from the login screen. */
class LoginScreensTest : AppTest() {

    /**
     * Null when nothing is in the container.
     */
    private fun container(screen: AuthenActivity): Fragment? = screen.supportFragmentManager.findFragmentById(R.id.container)

    private fun installDialer() {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val dialer = ComponentName("com.android.dialer", "com.android.dialer.DialActivity")
        packages.addActivityIfNotPresent(dialer)
        // An implicit ACTION_DIAL start resolves only to a filter that has the default category
        // and the tel scheme.
        packages.addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("tel")
        })
    }

    private fun assertDials(started: Intent?) {
        // Reading started?.action makes a missing intent fail here as a plain mismatch instead of
        // a NullPointerException.
        assertEquals(Intent.ACTION_DIAL, started?.action)
        assertEquals("tel:19000000", started!!.dataString)
    }

    @Test
    fun languageSpinnerRestartsTheScreenInTheOtherLanguage() {
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        // The screen starts in Vietnamese; the button text is compared literally.
        assertEquals("Đăng nhập", screen.findViewById<Button>(R.id.btn_login).text.toString())
        val spinner = screen.findViewById<Spinner>(R.id.language_spinner)
        // Picks the entry that is the string English, wherever it sits; first() throws if there is
        // none.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "English" })
        // Runs the selection listener and whatever it posts to the main looper.
        ShadowLooper.idleMainLooper()

        assertEquals("en", LocaleManager.getLanguage(screen))
        // The change finishes this screen and starts a new one for result, with the same request
        // code and login methods.
        assertTrue(screen.isFinishing)
        val restart = shadowOf(screen).nextStartedActivityForResult
        assertEquals(10024, restart.requestCode)
        assertEquals(listOf("LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"),
                restart.intent.getStringArrayListExtra("com.valraren.gamesdk.login.methods"))
        // A screen built from the restart intent shows its text in English.
        val english = Robolectric.buildActivity(AuthenActivity::class.java, restart.intent).setup().get()
        assertEquals("Log in", english.findViewById<Button>(R.id.btn_login).text.toString())
    }

    @Test
    fun termsAndPrivacyPagesOpenFromTheRegisterCheckBox() {
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.tap(screen.findViewById(R.id.btn_tab_register))
        // The index picks the nth clickable span in the checkbox text: first the terms page, then
        // the privacy page.
        for ((index, page) in listOf("tos", "privacy").withIndex()) {
            val checkBox = screen.findViewById<CheckBox>(R.id.chbox_tos)
            val text = checkBox.text as Spanned
            // The span is clicked directly rather than through a touch on the text.
            text.getSpans(0, text.length, ClickableSpan::class.java)[index].onClick(checkBox)
            // Lets the fragment transaction commit.
            ShadowLooper.idleMainLooper()

            val web = container(screen) as WebFragment
            assertEquals(page, web.requireArguments().getString("link"))
            // The page comes from a bundled asset named by the link plus the _vi suffix.
            assertEquals("file:///android_asset/${page}_vi.html",
                    shadowOf(web.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            // Closing returns to the register tab; the next pass looks the checkbox up again.
            AppHost.tap(web.requireView().findViewById(R.id.btn_close))
            // Back on the register tab.
            assertTrue(container(screen) is AuthenFragment)
            assertNotNull(screen.findViewById(R.id.chbox_tos))
        }
    }

    @Test
    fun supportSheetsCallRowDials() {
        installDialer()
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.tap(screen.findViewById(R.id.btn_support))
        val authen = container(screen) as AuthenFragment
        // The support sheet is shown through the AuthenFragment's child fragment manager under
        // this tag.
        val sheet = authen.childFragmentManager.findFragmentByTag("SupportDialogFragment") as SupportDialogFragment
        val rows = sheet.requireView() as RecyclerView
        // A RecyclerView binds rows only after measure and layout, so these calls let
        // findViewHolderForAdapterPosition return row 0, the call row.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 1000)
        val call = rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.text)
        assertEquals(screen.getString(R.string.support_call), call.text.toString())
        AppHost.tap(call)
        assertDials(shadowOf(screen).nextStartedActivity)
        // The tap dismisses the sheet: it is either being removed or already gone.
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    @Test
    fun guestAccountInfoShowsTheAccountAndLeadsToBinding() {
        AppHost.startGame()
        // The guest profile flag, with a user name and id, makes the login activity show the guest
        // info screen instead of the login form.
        val intent = Intent(RuntimeEnvironment.getApplication(), AuthenActivity::class.java)
                .putExtra(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE, true)
                .putExtra("com.valraren.gamesdk.user_name", "guest12345678")
                .putExtra("com.valraren.gamesdk.user_id", "100000042")
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get()
        assertEquals("guest12345678", screen.findViewById<TextView>(R.id.tv_username).text.toString())
        assertEquals("100000042", screen.findViewById<TextView>(R.id.tv_user_id).text.toString())
        // A guest without a mobile number shows the not-set text.
        assertEquals(screen.getString(R.string.field_not_set), screen.findViewById<TextView>(R.id.tv_mobile).text.toString())
        AppHost.tap(screen.findViewById(R.id.btn_finish))
        assertTrue(container(screen) is RegisterGuestAccountFragment)
    }

    @Test
    fun intentsWithoutExtrasShowTheLoginScreen() {
        AppHost.startGame()
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(AuthenActivity::class.java).setup()
        assertTrue(container(controller.get()) is AuthenFragment)
        // newIntent on the running activity swaps the container by the new extras: with the guest
        // flag to the info screen, and with no extras back to the login form.
        controller.newIntent(Intent(app, AuthenActivity::class.java).putExtra(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE, true)
                .putExtra("com.valraren.gamesdk.user_name", "guest12345678").putExtra("com.valraren.gamesdk.user_id", "100000042"))
        // Lets the posted fragment change run.
        ShadowLooper.idleMainLooper()
        assertTrue(container(controller.get()) is GuestUserInfoFragment)
        controller.newIntent(Intent(app, AuthenActivity::class.java))
        ShadowLooper.idleMainLooper()
        assertTrue(container(controller.get()) is AuthenFragment)
    }

    @Test
    fun forgotPasswordOfAnAccountWithoutMobileOrEmailShowsMissingInfo() {
        val user = AppHost.newName("bare")
        AppHost.server.addAccount(user, "secret12", null, null)
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.tap(screen.findViewById(R.id.txt_forgot_pass))
        val forgot = container(screen) as ForgotPassFragment
        val name = forgot.requireView().findViewById<EditText>(R.id.edt_username)
        val next = forgot.requireView().findViewById<View>(R.id.btn_next)

        // A fresh name that was never registered makes the server report a missing account.
        name.setText(AppHost.newName("nobody"))
        AppHost.tap(next)
        // The toast follows the server reply, so it is awaited.
        AppHost.waitFor("the unknown account's toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(screen.getString(R.string.account_not_exist), ShadowToast.getTextOfLatestToast())

        // This account was added with neither mobile nor email.
        name.setText(user)
        AppHost.tap(next)
        AppHost.waitFor("the missing info screen") { container(screen) is MissingInfoAccountFragment }
        AppHost.tap(container(screen)!!.requireView().findViewById(R.id.btn_close))
        // Closing the missing-info screen finishes the whole login activity with RESULT_OK.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun lockedAccountDialogsCallButtonDials() {
        installDialer()
        val user = AppHost.newName("locked")
        AppHost.server.addAccount(user, "secret12", null, null)
        // Locked before logging in, so the first attempt gets the locked dialog.
        AppHost.server.lock(user, "Locked by the test")
        val screen = AppHost.openLoginScreen(AppHost.startGame())
        AppHost.logIn(screen, user, "secret12")
        // The latest AlertDialog may be a different one, so the wait is for a dialog whose call
        // button is actually shown.
        AppHost.waitFor("the locked dialog") {
            ShadowAlertDialog.getLatestAlertDialog()?.findViewById<View>(R.id.btn_call)?.isShown == true
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Locked by the test", dialog.findViewById<TextView>(R.id.lbl_content).text.toString())
        AppHost.tap(dialog.findViewById(R.id.btn_call))
        assertDials(shadowOf(screen).nextStartedActivity)
        // A locked account reports no login to the game.
        assertTrue(PlatformHelper.received.isEmpty())
    }
}
