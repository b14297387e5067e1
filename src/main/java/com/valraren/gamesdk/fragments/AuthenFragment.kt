/*
 * Shows the login screen, where two tabs swap the login and registration forms in one child
 * container. A support button opens a support sheet as a child of this fragment. This fragment is
 * the sheet's listener, so the chosen row comes back to onSupportItemClicked, where only row 0
 * acts.
 */
package com.valraren.gamesdk.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterAccountFragment
import com.valraren.gamesdk.fragmentsimport.SupportDialogFragment
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

/**
 * The login screen AuthenActivity opens by default. It holds the close button that LoginFragment
 * and RegisterAccountFragment find through the activity, and shows one of them in container_1,
 * LoginFragment under the tag "LoginFragment" that AuthenActivity forwards results to.
 */
class AuthenFragment : Fragment(), View.OnClickListener, SupportDialogFragment.Listener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_authen, container, false)
        // All three buttons route to onClick, which tells them apart by id.
        view.findViewById<Button>(R.id.btn_tab_login).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_tab_register).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_support).setOnClickListener(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child is added once this view is in the activity, where it looks up btn_close; a view
        // made again on the way back from another screen keeps the child it had.
        if (childFragmentManager.findFragmentById(R.id.container_1) == null) {
            showChild(LoginFragment(), "LoginFragment")
        }
    }

    private fun showChild(fragment: Fragment, tag: String) {
        // replace removes whatever child container_1 held, so only one form shows at a time.
        // commit applies the change later on the main thread, not at once.
        childFragmentManager.beginTransaction().replace(R.id.container_1, fragment, tag).commit()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Each tap builds a new form, so text typed in the previous one is lost, even when the
            // same tab is tapped again.
            R.id.btn_tab_login -> showChild(LoginFragment(), "LoginFragment")
            R.id.btn_tab_register -> showChild(RegisterAccountFragment(), "RegisterAccountFragment")
            R.id.btn_support -> SupportDialogFragment.newInstance(2)!!.show(childFragmentManager, "SupportDialogFragment")
        }
    }

    // Row 0 calls the support line, as the locked-account dialog does; row 1 only closes the sheet.
    override fun onSupportItemClicked(position: Int) {
        if (position == 0) {
            AnalyticsHelper.sendEvent("support_dialog", "click", "call_cskh")
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:19000000")
            // resolveActivity returns null when no app handles dial intents. Starting the intent
            // would then throw, so a toast is shown instead.
            if (intent.resolveActivity(requireActivity().packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(activity, getString(R.string.dial_app_not_install), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
