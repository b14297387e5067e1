/*
 * Checks what the game's pay call opens for each kind of logged-in user. For a full account,
 * _QdopenPay starts AuthenActivity with the payment fragment, product and order as extras. The
 * purchase outcome comes back to the game as a local broadcast, which the test collects. For a
 * guest, the same call shows a dialog over the game activity and starts nothing until its bind
 * button is tapped. openPay makes the call and idles the main looper, so whatever the call posts
 * has run before the test looks.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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
import com.valraren.tienkiemphithien.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class PurchaseTest : AppTest() {

    // Job 12, full account: _QdopenPay opens the purchase screen, which connects the Play billing
    // client first. There is no Play service here, so the client answers BILLING_UNAVAILABLE: the
    // screen reports the purchase as failed to the game's receiver and closes, having asked no
    // products and paid nothing.
    @Test
    fun fullAccountOpensThePurchaseScreenWhichStopsAtTheBillingClient() {
        val game = startGame()
        val name = newName("buyer")
        server.addAccount(name, "secret123", null, null)
        logIn(openLoginScreen(game), name, "secret123")
        waitFor("the login") { PlatformHelper.received.isNotEmpty() }
        val finished = ArrayList<Intent>()
        // Registered before openPay, so the broadcast sent when the purchase screen closes is not
        // missed.
        LocalBroadcastManager.getInstance(game).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { finished.add(intent) }
        }, IntentFilter("com.splay.purchase.finished"))

        openPay()
        val intent = shadowOf(game).nextStartedActivity
        assertEquals("frag_payment", intent.getStringExtra("fragment_name"))
        assertEquals("pack_20000", intent.getStringExtra("product_id"))
        assertEquals("order-1", intent.getStringExtra("order_id"))
        // Robolectric only records the started intent, so the screen is built from it by hand.
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get()
        screen.screen<InApp1PurchaseFragment>()

        waitFor("the purchase result") { finished.isNotEmpty() }
        // single() also requires that exactly one purchase result was broadcast.
        assertEquals("Problem setting up in-app billing:", finished.single().getStringExtra("com.valraren.gamesdk.transaction.error"))
        assertTrue(ShadowLog.getLogsForTag("splaySdk").any {
            it.msg.startsWith("onPurchaseFinished-->str=Problem setting up in-app billing:;")
        })
        assertEquals(screen.getString(R.string.recharge_error_message), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertTrue(ShadowLog.getLogs().none { it.msg == "getInAppProduct" })
    }

    // Job 12, guest: the guest payment dialog instead of the purchase screen. Cancel only closes
    // it; the bind button opens the frag_guest_register route (job 9), which binds the guest.
    @Test
    fun guestGetsThePaymentDialogWhoseBindButtonBindsTheAccount() {
        val game = startGame()
        val guestId = guestLogIn(game)
        val cancel = paymentDialog(game)
        cancel.onBackPressed()
        // The message describes the failure case: the dialog must still be showing after back.
        assertTrue("Back closed the payment dialog", cancel.isShowing)
        tap(cancel.findViewById(R.id.btn_guest_login))
        assertFalse(cancel.isShowing)
        assertNull(shadowOf(game).nextStartedActivity)

        // openPay is called again to get a fresh dialog, since the first was dismissed.
        val dialog = paymentDialog(game)
        tap(dialog.findViewById(R.id.btn_ok))
        assertFalse(dialog.isShowing)
        val intent = shadowOf(game).nextStartedActivity
        assertEquals("frag_guest_register", intent.getStringExtra("fragment_name"))
        val screen = Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get()
        val name = newName("bind")
        bindGuest(screen, name)
        assertGuestBound(game, screen, guestId, name)
    }

    private fun openPay() {
        // The arguments are positional; the intent checks above read back the first one as the
        // product id and "order-1" as the order id.
        PlatformHelper.getSdk()._QdopenPay("pack_20000", 0, 0, 0, 0, 0, "Gold", "20000", "", "", 1f, "VND",
                "order-1", "player", "1", "0")
        // Runs what the call posted to the main thread, so the started activity or the dialog
        // exists when this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens pay as a guest and returns the dialog it showed, after checking that it is showing and
     * that no activity was started.
     */
    private fun paymentDialog(game: MainActivity): AlertDialog {
        openPay()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // ProgressDialog extends AlertDialog, so without the type check a loading indicator could
        // pass as the latest alert dialog.
        assertTrue(dialog !is ProgressDialog && dialog.isShowing)
        assertNull(shadowOf(game).nextStartedActivity)
        return dialog
    }
}
