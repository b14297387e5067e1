/*
 * Shows the confirmation screen after an account is registered: the new username comes from the
 * fragment arguments, and the mobile and email fields show a placeholder. The session is read from
 * the arguments in onCreate. It is then used only when Finish is tapped. At that point it is
 * broadcast locally under the action "com.splay.login.success" and used for the welcome message,
 * and the host activity returns RESULT_OK and finishes.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class RegisterSuccessFragment : BaseFragment(), View.OnClickListener {
    // Action bar
    private var btnClose: ImageButton? = null
    private var args: Bundle? = null

    // Variables
    private var username: String? = null
    /**
     * Filled in onCreate; if the arguments lack the user key this stays null and the user!! in the
     * Finish handler throws.
     */
    private var user: SplaySession?= null

    // Views
    private var tvUsername: TextView? = null
    private var tvMobile: TextView? = null
    private var tvEmail: TextView? = null
    private var btnFinish: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws IllegalStateException when the fragment was given no arguments
        // bundle at all.
        user = requireArguments().getParcelable("com.valraren.gamesdk.user")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_register_success, container, false)
        // Arguments
        processArguments()

        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        // The close button is hidden but still gets the click listener, so it stays wired if made
        // visible.
        btnClose!!.visibility = View.INVISIBLE
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        // Init info
        tvUsername!!.text = username
        // Mobile and email always start with the placeholder text; nothing here reads them from
        // the session.
        tvMobile!!.text = getText(R.string.field_not_set)
        tvEmail!!.text = getText(R.string.field_not_set)

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "register_success")
    }

    override fun initActions() {
        setTitle(getString(R.string.register_account))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (requireArguments().containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }
        }
    }

    override fun onClick(v: View) {
        // Debounce against mLastClickTime: with the last accepted tap at 5000 ms, a tap at 5600 ms
        // gives 600 < 1000 and is dropped, while one at 6200 ms is handled and stores 6200.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        // Process click event
        when (v.id) {
            R.id.btn_finish -> {
                // Receivers registered with LocalBroadcastManager for this action get the session
                // under the same key the arguments used.
                val intent = Intent("com.splay.login.success")
                val bundle = Bundle()
                bundle.putParcelable("com.valraren.gamesdk.user", user)
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

                Utils.showWelcomeMessage(mContext, user!!.userName)

                // The result is set before finish() so the launching activity receives RESULT_OK.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
            R.id.btn_back -> requireFragmentManager().popBackStack()
            else -> {}
        }
    }
}
