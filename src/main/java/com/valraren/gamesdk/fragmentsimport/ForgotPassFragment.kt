/*
 * Runs the first step of password recovery: the user enters a username, and the server's account
 * info decides the next screen. onCreateView binds the views. initVariables, called from
 * BaseFragment.onCreate, records the screen view, and initActions builds the non-empty form check
 * once the input layout exists. A valid tap on Next calls checkUserInfo, and the success listener
 * either opens MissingInfoAccountFragment or ForgotPassS1Fragment with the parsed user, both under
 * the tag "forgot_pw_local".
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassFragment : BaseFragment(), View.OnClickListener {
    private var edtUserName: TextInputEditText? = null
    private var form: Form? = null
    private var inputLayoutUsername: TextInputLayout? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw, container, false)
        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        edtUserName = mParent!!.findViewById(R.id.edt_username)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password")
    }

    override fun initActions() {
        form = Form()
        // inputLayoutUsername is set because initActions runs after onCreateView.
        val usernameValidator = AppCompatValidate(inputLayoutUsername!!)
        usernameValidator.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(usernameValidator)
        setTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Closing reports RESULT_OK to the host and finishes it.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_next -> {
                // This ignores a second tap within 1000 ms. For example, after a tap at 5000, a
                // tap at 5600 gives a difference of 600, so it returns; a tap at 6100 gives 1100,
                // so it is accepted and becomes the new time. Ignored taps do not move the
                // timestamp.
                run { if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return else mLastClickTime = SystemClock.elapsedRealtime() }
                if (form!!.validate()) {
                    showLoading("", true)
                    // When offline, no request is sent: the dialog closes and a network error
                    // toast appears.
                    if (Utils.isNetworkAvailable(activity)) {
                        val username = edtUserName!!.text.toString()
                        // The TAG lets onDetach cancel this request, and on failure the listener
                        // shows the maintenance message and reports under api_user_info.
                        nwHelper.checkUserInfo(TAG, username, onCheckInfoSuccess(),
                                onError("api_user_info", mContext.getString(R.string.maintain_error_message)))
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    // The opt getters return false and 0 for missing keys, so a response without
                    // error_code but with status true still counts as success.
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                        val infoObj = SplayUserInfo.deserialize(response)!!
                        // With an empty userName the response leads to no navigation; only the
                        // dialog is hidden.
                        if (infoObj != null && !TextUtils.isEmpty(infoObj.userName)) {
                            // Check user info
                            if (TextUtils.isEmpty(infoObj.mobile) && TextUtils.isEmpty(infoObj.email)) {
                                // Show missing account info screen
                                val accountFragment = MissingInfoAccountFragment()
                                val ft = fragmentManager!!.beginTransaction()
                                ft.replace(R.id.container, accountFragment, "forgot_pw_local")
                                ft.addToBackStack(null)
                                ft.commit()
                                AnalyticsHelper.sendEvent("api_user_info", "error", "Tài khoản chưa liên kết thông tin")
                            } else {
                                val fm = fragmentManager!!
                                var baseFragment = fm.findFragmentByTag("forgot_pw_local")
                                // If a fragment with this tag is already registered, no new step
                                // is added.
                                if (baseFragment == null) {
                                    baseFragment = ForgotPassS1Fragment()
                                    val ft = fm.beginTransaction()
                                    ft.replace(R.id.container, baseFragment, "forgot_pw_local")
                                    ft.addToBackStack(null)
                                    val args = Bundle()
                                    args.putParcelable("com.valraren.gamesdk.user", infoObj)
                                    // The arguments are attached before commit, so the next step
                                    // receives the parsed user under this key.
                                    baseFragment.arguments = args
                                    ft.commit()
                                }
                            }
                        }
                    } else {
                        // A false status or a non-zero error_code is treated as an unknown
                        // account.
                        AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                        Toast.makeText(mContext, mContext.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // A failure while parsing or navigating is only reported to analytics and
                    // logged, with no toast.
                    AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                    e.printStackTrace()
                }
            }
        }
    }

}
