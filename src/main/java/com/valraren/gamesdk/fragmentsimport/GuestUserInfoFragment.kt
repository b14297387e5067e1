/*
 * Shows a guest account's id and user name taken from arguments, with mobile and email fixed to
 * the "not set" text. Finish swaps the container's content for RegisterGuestAccountFragment, and
 * close ends the host activity with RESULT_OK.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class GuestUserInfoFragment : BaseFragment(), View.OnClickListener {
    private var tvMobile: TextView? = null
    private var tvEmail: TextView? = null
    private var btnFinish: Button? = null
    private var btnClose: ImageButton? = null
    private var tvUsername: TextView? = null
    private var tvUserId: TextView? = null
    private var username: String? = null
    private var userid: String? = null
    private var args: Bundle? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_guest_login_info, container, false)
        // Arguments are read before the text views are filled so that setText receives the values.
        // If a key is absent, its field stays null.
        processArguments()
        tvUserId = mParent!!.findViewById(R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)
        tvUserId!!.setText(userid)
        tvUsername!!.setText(username)
        // A guest account has no mobile or email here, so both always show the same placeholder
        // string.
        tvMobile!!.setText(getText(R.string.field_not_set))
        tvEmail!!.setText(getText(R.string.field_not_set))
        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "guest_account_info")
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_account_info))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }
            if (args!!.containsKey("com.valraren.gamesdk.user_id")) {
                userid = args!!.getString("com.valraren.gamesdk.user_id")
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_finish -> {
                // Taps within 1000 ms of the last accepted one are dropped, so a double tap cannot
                // commit two replace transactions.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                val registerFragment = RegisterGuestAccountFragment()
                // No addToBackStack is called, so pressing back does not return to this info
                // screen.
                transaction.replace(R.id.container, registerFragment).commit()
            }
            R.id.btn_close -> {
                // Closing reports RESULT_OK to the caller before the activity ends.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }
}
