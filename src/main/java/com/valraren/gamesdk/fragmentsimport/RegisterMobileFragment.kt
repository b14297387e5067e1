/*
 * Collects a mobile number and a password for sign-up and hands them to the confirmation step.
 * initActions builds one form with two fields. Each field is checked in order, first for emptiness
 * and then for format, and the password is also checked for whitespace. Register runs the form.
 * Only when every field passes does it replace this screen with ConfirmMobileFragment on the back
 * stack, passing the trimmed mobile as the user name and the password as typed.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.splay.R

/**
 * Registration by mobile number. The number and password go to ConfirmMobileFragment, which
 * requests the registration (and so the OTP) and then activates the account with the code.
 */
class RegisterMobileFragment : BaseFragment(), View.OnClickListener {
    private var editMobile: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutMobile: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null
    private var form: Form? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_register_mobile, container, false)
        editMobile = mParent!!.findViewById(R.id.edt_mobile)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutMobile = mParent!!.findViewById(R.id.mobile_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        mParent!!.findViewById<Button>(R.id.btn_register).setOnClickListener(this)
        mParent!!.findViewById<Button>(R.id.btn_back).setOnClickListener(this)
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "mobile_register")
    }

    override fun initActions() {
        form = Form()
        val mobileValidate = AppCompatValidate(inputLayoutMobile!!)
        mobileValidate.addValidator(NotEmptyValidator(mContext))
        val mobileValidator = RegExpValidator(mContext, R.string.validator_mobile)
        // A Vietnamese mobile number: a leading 0 and 9 or 10 more digits.
        mobileValidator.setPattern("^0\\d{9,10}$")
        // This rule follows the not-empty check, so an empty field shows the empty message.
        // "0912345678" passes with nine digits after the 0, while "912345678" fails because it
        // lacks the leading 0.
        mobileValidate.addValidator(mobileValidator)

        // The same password rules as the account registration.
        val passwordValidate = AppCompatValidate(inputLayoutPassword!!)
        passwordValidate.addValidator(NotEmptyValidator(mContext))
        val passwordValidator = RegExpValidator(mContext, R.string.validator_password_length)
        // When the password does not match Constants.REGEX_PW, the message shown is
        // validator_password_length.
        passwordValidator.setPattern(Constants.REGEX_PW)
        passwordValidate.addValidator(passwordValidator)
        // The whitespace rule runs last, so a password that fails the pattern reports only that
        // message, even if it also contains a space.
        passwordValidate.addValidator(PasswordContainWhiteSpaceValidator(mContext))

        // Form runs both fields on every click, so each field shows its own message at once.
        form!!.addValidates(mobileValidate)
        form!!.addValidates(passwordValidate)
    }

    override fun onClick(v: View) {
        // One debounce covers both buttons. A tap within 1000 ms of the last one, for example 300
        // ms later, is ignored, and this includes a back tap.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            // Back pops this screen off the back stack, returning to the screen that added it.
            R.id.btn_back -> fragmentManager!!.popBackStack()
            R.id.btn_register -> {
                if (form!!.validate()) {
                    // No country code is passed, so ConfirmMobileFragment requests the
                    // registration itself.
                    val fragment = ConfirmMobileFragment()
                    val args = Bundle()
                    args.putString("com.valraren.gamesdk.user_name", editMobile!!.text.toString().trim())
                    // The password is passed exactly as typed, not trimmed like the mobile above.
                    args.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    fragment.arguments = args
                    val ft = activity!!.supportFragmentManager.beginTransaction()
                    ft.replace(R.id.container, fragment)
                    ft.addToBackStack(null)
                    ft.commit()
                }
            }
        }
    }
}
