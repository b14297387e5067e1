/*
 * Handles the buttons of the guest payment dialog and sends a guest to the account-binding screen
 * before any purchase. Only the OK id acts. The "fragment_name" extra tells the authentication
 * activity which screen to open.
 */
package com.valraren.gamesdk.core

import android.content.Intent
import android.view.View
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

/**
 * Buttons of the guest payment dialog: a guest must bind the account before paying, so OK opens
 * the bind screen; the other button only closes the dialog.
 */
internal class BuyInAppItemDialogClick : DialogManager.CustomDialogOnClick {
    override fun onClick(v: View) {
        if (v.id == R.id.btn_ok) {
            val intent = Intent(SplayGameSDK.appContext, AuthenActivity::class.java)
            intent.putExtra("fragment_name", "frag_guest_register")
            SplayGameSDK.appContext!!.startActivity(intent)
        }
    }
}
