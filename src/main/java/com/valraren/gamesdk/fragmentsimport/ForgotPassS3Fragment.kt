/*
 * Runs the last step of a password reset by mobile. The user, the last digits and the OTP come in
 * from arguments, and the new password and its confirmation are checked by a Form before all of
 * these go to nwHelper.resetPassByMobile. initActions reads userInfo, so processArguments has to
 * have run before it. On success, a dialog's button finishes the host activity and opens
 * AuthenActivity for a new login. On failure, the server message is shown as a toast, and each
 * outcome is also reported as an "api_reset_pass_mobile" analytics event.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

class ForgotPassS3Fragment : BaseFragment(), View.OnClickListener {

    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    /**
     * Read from arguments and passed on unchanged with the OTP to resetPassByMobile.
     */
    private var lastDigits: String? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var btnClose: ImageButton? = null
    private var btnResetPassword: Button? = null
    private var otp: String? = null
    private var userInfo: SplayUserInfo? = null
    /**
     * Holds the password and confirmation validators built in initActions, and is checked on each
     * accepted reset tap.
     */
    private var form: Form? = null
    private var args: Bundle? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_3, container, false)
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnResetPassword = mParent!!.findViewById(R.id.btn_reset_pw)
        btnResetPassword!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)
        // Fills userInfo, lastDigits and otp. All three are later dereferenced with !!, so the
        // caller must supply every key.
        processArguments()
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "forgot_password_3")
    }

    override fun initActions() {
        form = Form()
        val validateAppCompatPassword = AppCompatValidate(textInputLayoutPassword!!)
        validateAppCompatPassword.addValidator(NotEmptyValidator(mContext))
        // The pattern's lookaheads require at least one letter and one digit, and the whole value
        // must be 6 to 32 characters from letters, digits and the listed symbols. For example,
        // "abcdef" fails for lack of a digit while "abc123" passes.
        val regExpValidator =
            RegExpValidator(mContext, R.string.validator_password_length)
        //Validate password length
        regExpValidator.pattern =
            "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"
        validateAppCompatPassword.addValidator(regExpValidator)
        // Rejects a password equal to the user name, which is taken from userInfo, so arguments
        // must already be processed here.
        val notEqualValidator = NotEqualValidator(
            mContext, userInfo!!.userName,
            R.string.validator_username_different_from_pass
        )
        validateAppCompatPassword.addValidator(notEqualValidator)
        //Check password not contain space
        val passwordContainWhiteSpaceValidator = PasswordContainWhiteSpaceValidator(
            mContext
        )
        validateAppCompatPassword.addValidator(passwordContainWhiteSpaceValidator)
        // Gets both layouts so it can compare the confirmation field against the password field.
        val validateAppCompatConfirm =
            AppCompatConfirmValidate(textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)
        form!!.addValidates(validateAppCompatPassword)
        form!!.addValidates(validateAppCompatConfirm)
        setTitle(getString(R.string.lbl_title_forgot_pass_s3))
    }

    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user")) {
                userInfo = args!!.getParcelable("com.valraren.gamesdk.user")
            }
            if (args!!.containsKey("com.valraren.last.digits")) {
                lastDigits = args!!.getString("com.valraren.last.digits")
            }
            if (args!!.containsKey("com.valraren.otp")) {
                otp = args!!.getString("com.valraren.otp")
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            // Taps within 1000 ms of the last accepted tap are ignored. For example, with a tap
            // accepted at 5000 ms, a tap at 5800 is dropped and one at 6100 is accepted. Only
            // accepted taps move mLastClickTime.
            R.id.btn_reset_pw -> if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            } else {
                mLastClickTime = SystemClock.elapsedRealtime()
                //Validate form
                if (form!!.validate()) {
                    // The loading indicator appears before the network check, so the offline
                    // branch below has to hide it again.
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity)) {
                        // The password is trimmed of leading and trailing characters up to ' '
                        // (spaces and control characters). The error listener is tagged with the
                        // same event name used for success.
                        nwHelper.resetPassByMobile(
                            TAG,
                            userInfo!!.userName!!,
                            otp!!,
                            lastDigits!!,
                            editPassword!!.text.toString().trim { it <= ' ' },
                            onResetPassSuccess(),
                            onError(
                                "api_reset_pass_mobile",
                                mContext.getString(R.string.maintain_error_message)
                            )
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(
                            mContext,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Success needs both status true and error_code 0. optBoolean gives false for a missing key,
     * so a response without status is treated as a failure even when error_code is 0 or absent.
     */
    private fun onResetPassSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val errorCode = response.optInt("error_code")
                val status = response.optBoolean("status")
                if (status && errorCode == 0) {
                    val successLabel = "success"
                    AnalyticsHelper.sendEvent(
                        "api_reset_pass_mobile",
                        successLabel, successLabel
                    )
                    DialogManager.showPositiveDialog(
                        mContext,
                        getString(R.string.notice),
                        getString(R.string.update_password_successfully),
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            // setResult runs before finish so the caller receives RESULT_OK. A
                            // fresh AuthenActivity is then started with CLEAR_TOP and NEW_TASK,
                            // carrying the login methods and the RC_REQUEST_LOGIN request code.
                            try {
                                //Return OK code, then reopen the login screen
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                                val i = Intent(mContext, AuthenActivity::class.java)
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                val bundle = Bundle()
                                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", getLoginMethod())
                                i.putExtras(bundle)
                                (mContext as Activity).startActivityForResult(i, Constants.RC_REQUEST_LOGIN)
                                dialog.dismiss()
                            } catch (e: Exception) {
                            }
                        })
                } else {
                    // The raw server message is shown to the user, while a form passed through
                    // Utils.standardizeLog becomes the analytics label.
                    val errorMessage = response.optString("message")
                    val errorLabel = Utils.standardizeLog(errorMessage)
                    AnalyticsHelper.sendEvent(
                        "api_reset_pass_mobile",
                        "error", errorLabel
                    )
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception while handling the response is reported with the generic "error"
                // label for both action and label.
                val errorLabel = "error"
                AnalyticsHelper.sendEvent(
                    "api_reset_pass_mobile",
                    errorLabel, errorLabel
                )
                e.printStackTrace()
            }
        }
    }
}
