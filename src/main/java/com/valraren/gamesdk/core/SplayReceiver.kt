/*
 * Turns SDK broadcasts into typed callbacks: onReceive matches the intent action against fixed
 * strings and calls one abstract method, taking the session, error text or purchase result from
 * the extras. Subclasses implement the callbacks and must be registered for these actions, and any
 * other action is ignored.
 */
package com.valraren.gamesdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.models.SplayTransResult

abstract class SplayReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (TextUtils.equals(action, "com.splay.login.success")) {
            // The sender must attach extras holding a SplaySession under this key, or the !!
            // checks throw.
            val splayUser = intent.extras!!.getParcelable<SplaySession>("com.valraren.gamesdk.user")
            onLoginSuccess(splayUser!!)
        } else if (TextUtils.equals(action, "com.splay.login.error")) {
            val message = intent.extras!!.getString("com.splay.gamesdk.error")
            onLoginError(message)
        } else if (TextUtils.equals(action, "com.splay.logout.success")) {
            onLogoutSuccess()
        } else if (TextUtils.equals(action, "com.splay.logout.error")) {
            val message = intent.extras!!.getString("com.splay.gamesdk.error")
            onLogoutError(message)
        } else if (TextUtils.equals(action, "com.splay.login.cancel")) {
            onLoginCancel()
        }else if(TextUtils.equals(action, "com.splay.purchase.finished")) {
            // A missing result, or one of another Parcelable type, becomes null through the safe
            // cast, and the error message may also be null, so a subclass must check both.
            val result = intent.extras!!.getParcelable<Parcelable>("com.valraren.gamesdk.transaction.result") as? SplayTransResult
            val message = intent.extras!!.getString("com.valraren.gamesdk.transaction.error")
            onPurchaseFinished(message, result)
        }
    }

    /*
     * Login error
     */
    abstract fun onLoginError(error: String?)

    /*
     * Logout success
     */
    abstract fun onLogoutSuccess()

    /*
     * Logout error
     */
    abstract fun onLogoutError(error: String?)

    /*
     * Login success
     */
    abstract fun onLoginSuccess(user: SplaySession?)


    abstract fun onLoginCancel()

    /*
* Purchase finished
*/
    abstract fun onPurchaseFinished(message: String?, purchase: SplayTransResult?)
}
