/*
 * Hosts the sign-in related screens in one container and picks which fragment to show from the
 * launching intent's extras. onCreate and onNewIntent run the same ordered checks: the
 * profile-update flag, then the guest-profile flag, then a "fragment_name" string equal to
 * "frag_payment" or "frag_guest_register". If none of these match, the login screen is shown. Each
 * branch reuses any fragment already registered under its tag and replaces the container content
 * with it. onActivityResult passes results on to the login child fragment or the purchase
 * fragment, and attachBaseContext wraps the context through LocaleManager.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.valraren.gamesdk.fragments.AuthenFragment
import com.valraren.gamesdk.fragmentsimport.GuestUserInfoFragment
import com.valraren.gamesdk.fragmentsimport.InApp1PurchaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

class AuthenActivity : AppCompatActivity() {
    private val TAG = AuthenActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authen)
        // The window resizes when the soft keyboard opens, and the keyboard starts hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        try {
            // With no extras, the empty bundle fails every check, so control falls through to the
            // login branch.
            val bundle = intent.extras ?: Bundle()
            // The first true check wins: if both boolean flags are set, the profile-update screen
            // is shown and the guest-profile one is not. A flag that is present but false falls
            // through to the next check.
            if (bundle.containsKey(Constants.SPLAY_PROFILE_UPDATE) && bundle.getBoolean(Constants.SPLAY_PROFILE_UPDATE)) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                // An instance already registered under this tag is reused instead of building a
                // second one, and the full extras bundle is handed to it as its arguments.
                var fragment = fm.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null)
                    fragment = RegisterGuestAccountFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && bundle.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                var fragment = fm.findFragmentByTag("GuestUserInfoFragment")
                if (fragment == null)
                    fragment = GuestUserInfoFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "GuestUserInfoFragment").commit()
            } else if (bundle.containsKey("fragment_name")
                    && TextUtils.equals(bundle.getString("fragment_name"), "frag_payment")) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                var fragment = fm.findFragmentByTag("InApp1PurchaseFragment")
                if (fragment == null)
                    fragment = InApp1PurchaseFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "InApp1PurchaseFragment").commit()
            } else if (bundle.containsKey("fragment_name")
                    && TextUtils.equals(bundle.getString("fragment_name"), "frag_guest_register")) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                // "frag_guest_register" shares its tag and fragment class with the profile-update
                // branch, so both paths end on the same screen.
                var fragment = fm.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null)
                    fragment = RegisterGuestAccountFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                // An AuthenFragment is stored under the tag "LoginFragment" and gets no arguments.
                // onActivityResult later looks for a child with that same tag inside it.
                var fragment = fm.findFragmentByTag("LoginFragment")
                if (fragment == null)
                    fragment = AuthenFragment()
                ft.replace(R.id.container, fragment, "LoginFragment").commit()
            }
        } catch (e: Exception) {
            // Any exception while building or committing the transaction is only printed, so the
            // container keeps whatever it showed before.
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The stored intent is replaced first, so getIntent() below returns the new extras rather
        // than the ones the activity was launched with.
        setIntent(intent)
        try {
            // This runs the same check order and tag reuse as onCreate, so both methods must be
            // changed together.
            val bundle = getIntent().extras ?: Bundle()
            if (bundle.containsKey(Constants.SPLAY_PROFILE_UPDATE) && bundle.getBoolean(Constants.SPLAY_PROFILE_UPDATE)) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                var fragment = fm.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null)
                    fragment = RegisterGuestAccountFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else if (bundle.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && bundle.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                var fragment = fm.findFragmentByTag("GuestUserInfoFragment")
                if (fragment == null)
                    fragment = GuestUserInfoFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "GuestUserInfoFragment").commit()
            } else if (bundle.containsKey("fragment_name")
                    && TextUtils.equals(bundle.getString("fragment_name"), "frag_payment")) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                var fragment = fm.findFragmentByTag("InApp1PurchaseFragment")
                if (fragment == null)
                    fragment = InApp1PurchaseFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "InApp1PurchaseFragment").commit()
            } else if (bundle.containsKey("fragment_name")
                    && TextUtils.equals(bundle.getString("fragment_name"),
                            "frag_guest_register")) {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                var fragment = fm.findFragmentByTag("RegisterGuestAccountFragment")
                if (fragment == null)
                    fragment = RegisterGuestAccountFragment()
                fragment.arguments = bundle
                ft.replace(R.id.container, fragment, "RegisterGuestAccountFragment").commit()
            } else {
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                var fragment = fm.findFragmentByTag("LoginFragment")
                if (fragment == null)
                    fragment = AuthenFragment()
                ft.replace(R.id.container, fragment, "LoginFragment").commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is the fragment currently occupying the container, whichever branch placed it
        // there.
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is AuthenFragment) {
            // Results are passed to a LoginFragment child only if one is registered under this tag
            // in AuthenFragment's own child manager.
            val childFragment = fragment.childFragmentManager.findFragmentByTag("LoginFragment")
            if (childFragment is LoginFragment) {
                childFragment.onActivityResult(requestCode, resultCode, data)
            }
        }
        // result of the in-app purchase flow
        if (requestCode == 10001) {
            // The container holds only one fragment, so at most one of the two forwards runs for a
            // given result.
            if (fragment is InApp1PurchaseFragment) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        // Every resource lookup in this activity uses the locale that LocaleManager applies to the
        // base context.
        super.attachBaseContext(LocaleManager.setLocale(base))
    }
}
