/*
 * Runs the first forgot-password step. It reads the account passed in its arguments, shows the
 * masked mobile in the notice, and checks that the digits field is not empty. Next sends the
 * account name and the trimmed digits to the server. A reply with status true and error code 0
 * replaces this screen with step 2 on the back stack, carrying the account and the same digits.
 * Any other reply shows the server's message in a toast, and close ends the whole activity.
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

/**
 * Forgot password, step 1: the user proves the account's mobile with its last digits, the server
 * sends the OTP, and ForgotPassS2Fragment asks for it.
 */
class ForgotPassS1Fragment : BaseFragment(), View.OnClickListener {
    private var userInfo: SplayUserInfo? = null
    private var edtLastDigits: TextInputEditText? = null
    private var inputLayoutLastDigits: TextInputLayout? = null
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_1, container, false)
        edtLastDigits = mParent!!.findViewById(R.id.edt_last_digits)
        inputLayoutLastDigits = mParent!!.findViewById(R.id.last_digits_float_label)
        mParent!!.findViewById<Button>(R.id.btn_next).setOnClickListener(this)
        mParent!!.findViewById<ImageButton>(R.id.btn_close).setOnClickListener(this)
        // The account must arrive under this key, and step 2 receives it under the same key.
        userInfo = arguments?.getParcelable("com.valraren.gamesdk.user")
        mParent!!.findViewById<TextView>(R.id.tv_forgot_notice).text =
                getString(R.string.forgot_pw_notice, userInfo?.mobile)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_1")
    }

    override fun initActions() {
        form = Form()
        // inputLayoutLastDigits is set in onCreateView, so the view must exist before the form is
        // built.
        val lastDigitsValidator = AppCompatValidate(inputLayoutLastDigits!!)
        lastDigitsValidator.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(lastDigitsValidator)
        setTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Close finishes the activity with RESULT_OK instead of stepping back, so the
                // caller sees it end normally.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_next -> {
                // Taps less than 1000 ms apart are dropped: a tap at 5000 ms after one at 4400 ms
                // gives 600, so it returns. Only the next button is guarded this way.
                run { if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return else mLastClickTime = SystemClock.elapsedRealtime() }
                if (form!!.validate()) {
                    // The loading view goes up before the network check, so the offline branch has
                    // to hide it again.
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity)) {
                        val lastDigits = edtLastDigits!!.text.toString().trim()
                        nwHelper.checkLastDigitsMobile(TAG, userInfo!!.userName!!, lastDigits,
                                onCheckLastDigitsSuccess(lastDigits),
                                onError("api_check_last_digit", mContext.getString(R.string.maintain_error_message)))
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * The listener captures lastDigits, so step 2 gets the exact string that was checked.
     */
    private fun onCheckLastDigitsSuccess(lastDigits: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            // Both conditions must hold. optBoolean gives false and optInt gives 0 when a key is
            // missing, so {"status":true} alone passes and {"error_code":0} alone fails.
            if (response.optBoolean("status") && response.optInt("error_code") == 0) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")
                val fragment = ForgotPassS2Fragment()
                val args = Bundle()
                args.putParcelable("com.valraren.gamesdk.user", userInfo)
                args.putString("com.valraren.last.digits", lastDigits)
                fragment.arguments = args
                val ft = activity!!.supportFragmentManager.beginTransaction()
                ft.replace(R.id.container, fragment)
                ft.addToBackStack(null)
                ft.commit()
            } else {
                // optString gives "" for a missing message, which then shows as an empty toast.
                val message = response.optString("message")
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", Utils.standardizeLog(message))
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
