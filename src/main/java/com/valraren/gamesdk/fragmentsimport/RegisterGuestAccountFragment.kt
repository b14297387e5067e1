/*
 * Lets a guest user bind their account to a chosen username and password, then routes to a
 * success, duplicate-name or error screen. onCreateView inflates the form, wires both buttons to
 * this fragment's onClick and builds the terms checkbox text with two tappable links. initActions
 * builds a Form of validators, so it has to run after onCreateView has set the views it
 * dereferences with !!. A register click validates the form, checks the network and calls
 * nwHelper.bindAccount. The listener from onBindAccountSuccess then reads the response and the
 * username and password fields that the click stored.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.AppCompatNotEqualValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Both buttons use this one listener, and onClick tells them apart by view id.
 */
class RegisterGuestAccountFragment : BaseFragment(), View.OnClickListener {
    private var textInputLayoutPassword: TextInputLayout? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var editUsername: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var btnRegister: Button? = null
    private var btnClose: ImageButton? = null
    private var checkBoxToS: CheckBox? = null
    /**
     * Stays null until initActions runs, and onClick dereferences it with !!, so a click that
     * comes earlier would throw.
     */
    private var form: Form? = null

    /**
     * Set from the trimmed inputs on each register click, then read later by the response listener
     * and showRegisterSuccess, so they always hold the latest submission.
     */
    var username = ""
    var password = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager attaches the view that is
        // returned.
        mParent = inflater.inflate(R.layout.fragment_register_guest_account, container, false)

        textInputLayoutPassword =
            mParent!!.findViewById(R.id.password_float_label) as TextInputLayout
        textInputLayoutPasswordConfirm =
            mParent!!.findViewById(R.id.password_confirm_float_label) as TextInputLayout

        editUsername = mParent!!.findViewById(R.id.edt_username) as TextInputEditText
        editPassword = mParent!!.findViewById(R.id.edt_password) as TextInputEditText

        btnRegister = mParent!!.findViewById(R.id.btn_register) as Button
        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos) as CheckBox
        btnClose = mParent!!.findViewById(R.id.btn_close) as ImageButton

        btnRegister!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        // Tapping the terms link swaps in a WebFragment with link "tos". Because it is added to
        // the back stack, Back comes back to this form with its inputs still filled in.
        val tosClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Cancels the pending click on the widget, so a tap on the link does not also
                // count as a tap on the checkbox.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) widget.cancelPendingInputEvents()
                val input = Bundle()
                input.putString("link", "tos");
                val newFragment = WebFragment()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                newFragment.arguments = input
                transaction.replace(R.id.container, newFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            // Keeps the default link styling and forces an underline, so the link still looks
            // tappable inside the checkbox label.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // Same as the terms span, except the WebFragment gets link "privacy".
        val privacyClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) widget.cancelPendingInputEvents()
                val input = Bundle()
                input.putString("link", "privacy");
                val newFragment = WebFragment()
                val transaction = activity!!.supportFragmentManager.beginTransaction()
                newFragment.arguments = input
                transaction.replace(R.id.container, newFragment)
                transaction.addToBackStack(null)
                transaction.commit()

            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // Each span covers its whole string, from 0 to length. expandTemplate puts these spanned
        // strings into the ^1 and ^2 slots of the template and keeps their spans.
        val tos = SpannableString(getString(R.string.tos_2))
        tos.setSpan(tosClick, 0, tos.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacyClick, 0, privacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val agreementContent = TextUtils.expandTemplate(
            getString(R.string.tos_and_privacy),
            tos,
            privacy
        )
        checkBoxToS!!.text = agreementContent
        // Without LinkMovementMethod, taps would never reach the ClickableSpans, and only the
        // checkbox would toggle.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(this.activity, "guest_login_register")

    }

    override fun initActions() {
        this.form = Form()
        val usernameValidate = Validate(editUsername!!)
        usernameValidate.addValidator(NotEmptyValidator(mContext))
        val usernameLengthValidator = RegExpValidator(mContext, R.string.validator_user_name_string_length)
        // Allows 4 to 30 ASCII letters or digits only. For example, "ab12" passes, while "ab1"
        // (too short) and "ab_12" (underscore) fail.
        usernameLengthValidator.setPattern("^[A-Za-z0-9]{4,30}\$")
        usernameValidate.addValidator(usernameLengthValidator)
        val usernameOnlyNumberValidator = RegExpValidator(mContext, R.string.validator_user_name_only_number)
        // The negative lookahead rejects names made only of digits, so "12345" fails and "user1"
        // passes.
        usernameOnlyNumberValidator.setPattern("(?!^\\d+\$)^.+\$")
        usernameValidate.addValidator(usernameOnlyNumberValidator)
        // reject too simple user names
        usernameValidate.addValidator(SimplePasswordValidator(mContext, R.string.validator_simple_user))

        // The password rules attach to the TextInputLayout rather than the edit text, unlike the
        // username rules.
        val passwordValidate = AppCompatValidate(textInputLayoutPassword!!)
        passwordValidate.addValidator(NotEmptyValidator(mContext))

        val passwordLengthValidator = RegExpValidator(mContext, R.string.validator_password_length)
        // The lookaheads need at least one letter and at least one digit, and the whole value must
        // be 6 to 32 characters from the listed class. For example, "abc123" passes, while
        // "abcdef" (no digit) and "abc12" (five characters) fail.
        passwordLengthValidator.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        passwordValidate.addValidator(passwordLengthValidator)
        passwordValidate.addValidator(PasswordContainWhiteSpaceValidator(mContext))

        // Checks the confirmation field against the password field.
        val passwordConfirmValidate = AppCompatConfirmValidate(
            textInputLayoutPassword!!,
            textInputLayoutPasswordConfirm!!
        )

        // Compares the username edit text with the password layout.
        val passwordNotEqualUsernameValidate = AppCompatNotEqualValidate(editUsername!!, textInputLayoutPassword!!)

        val tosValidate = CheckBoxValidate(checkBoxToS!!)

        // The form.validate call in onClick checks all five of these validates.
        this.form!!.addValidates(usernameValidate)
        this.form!!.addValidates(passwordValidate)
        this.form!!.addValidates(passwordConfirmValidate)
        this.form!!.addValidates(passwordNotEqualUsernameValidate)
        this.form!!.addValidates(tosValidate)

        this.setTitle(getString(R.string.title_bind_account))
    }

    override fun onClick(v: View) {
        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        when (v.id) {
            R.id.btn_register -> {
                if (this.form!!.validate()) {
                    Log.e(TAG, "validate success")

                    // The loading indicator goes up before the network check. The offline branch
                    // hides it directly, and the success listener hides it once a response
                    // arrives.
                    showLoading("", true)

                    // Trimming every character up to ' ' strips spaces and control characters from
                    // both ends, the same as Java's String.trim.
                    username = editUsername!!.text.toString().trim { it <= ' ' }
                    password = editPassword!!.text.toString().trim { it <= ' ' }

                    if (!Utils.isNetworkAvailable(activity)) {
                        hideLoading()
                        Toast.makeText(
                            mContext,
                            getString(R.string.network_error_message), Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Log.i(TAG, "network success")
                        // The stored user id comes from preferenceHelper. The final two arguments
                        // are the success listener and the failure listener, built from an
                        // analytics event name and a fallback message.
                        nwHelper.bindAccount(
                            TAG,
                            preferenceHelper!!.userId,
                            username,
                            password,
                            "",
                            this.onBindAccountSuccess(),
                            this.onError(
                                "api_register_guest_login",
                                getString(R.string.unknown_error)
                            )
                        )
                    }
                }
            }
            R.id.btn_close -> {
                // Close reports RESULT_OK and finishes the whole host activity instead of popping
                // this fragment.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }

    /**
     * The listener reads username and password when the response arrives, not when the request is
     * sent.
     */
    private fun onBindAccountSuccess(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> {
            this.logger!!.info(TAG, it.toString())
            Log.i(TAG, "response.toString() = $it")
            hideLoading()
            try {
                // The opt getters give false and 0 for missing keys. So a missing error_code
                // counts as 0, but status must be present and true for success. firstLogin is only
                // logged.
                val status = it.optBoolean("status")
                val errorCode = it.optInt("error_code")
                val firstLogin = it.optInt("first_login")

                Log.i(TAG, "status = $status" + "errorCode" + errorCode + "firstLogin" + firstLogin)

                if (status && errorCode == 0) {
                    Log.i(TAG, "1")
                    AnalyticsHelper.sendEvent(
                        "api_register_guest_login",
                        "success",
                        "success"
                    );

                    Log.i(TAG, "2")
                    // If deserialize returns null, !! throws, and the catch below only logs it
                    // after the loading indicator has already been hidden.
                    val session = SplaySession.deserialize(it)!!
                    Log.i(TAG, "3")
                    // The session is saved before navigating, so the next screen and later calls
                    // see the bound account.
                    this.preferenceHelper!!.setSession(session)
                    Log.i(TAG, "4")
                    this.showRegisterSuccess(session)
                    Log.i(TAG, "5")
                } else {

                    // -30: the user name is already taken
                    if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                        Log.i(TAG, "6")
                        AnalyticsHelper.sendEvent("api_register_guest_login", "error", "error: -30")
                        Log.i(TAG, "7")
                        // When data is absent, this path only sends the analytics event and the
                        // user stays on the form.
                        val data: JSONArray? = it.optJSONArray("data")
                        if (data != null) {
                            val newFragment = DuplicateUsernameFragment()
                            Log.i(TAG, "8")
                            val transaction = activity!!.supportFragmentManager.beginTransaction()
                            Log.i(TAG, "9")
                            val args = Bundle()

                            // The attempted name, the data array as a JSON string, a guest-profile
                            // flag and the password are all passed on to
                            // DuplicateUsernameFragment.
                            args.putString("com.valraren.gamesdk.user_name", username)
                            args.putString("com.valraren.gamesdk.user_name.list", data.toString())
                            args.putBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE, true)
                            args.putString("com.valraren.gamesdk.user_pw", password)
                            newFragment.arguments = args
                            transaction.replace(R.id.container, newFragment)
                            transaction.addToBackStack(null)
                            transaction.commit()
                        }

                    } else {
                        // optString returns an empty string when message is missing, so in that
                        // case the dialog shows only its title.
                        val errorMessage = it.optString("message")
                        Log.e(TAG, "API_REGISTER_GUEST_LOGIN = " + errorMessage)
                        AnalyticsHelper.sendEvent(
                            "api_register_guest_login",
                            "error",
                            Utils.standardizeLog(errorMessage)
                        )

                        // Any other failure shows a dialog with a single button that just
                        // dismisses it, and the user stays on the form to retry.
                        DialogManager.showPositiveDialog(
                            mContext,
                            mContext.resources.getString(R.string.title_register_err),
                            errorMessage,
                            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception in this handler, including one from the fragment transactions, is
                // only logged here.
                Log.e(TAG, "Exception " + e.message)
            }
        }
    }

    /**
     * Replaces the container with RegisterSuccessFragment. It passes the
     * session along with the trimmed username and password.
     */
    fun showRegisterSuccess(user: SplaySession) {
        Log.i(TAG, "showRegisterSuccess")
        val newFragment = RegisterSuccessFragment()
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        val input = Bundle()

        input.putString("com.valraren.gamesdk.user_name", username)
        input.putString("com.valraren.gamesdk.user_pw", password)
        // The session goes in as a Parcelable, so SplaySession must implement Parcelable for this
        // to compile.
        input.putParcelable("com.valraren.gamesdk.user", user)
        newFragment.arguments = input
        transaction.replace(R.id.container, newFragment)
        // Because the transaction is added to the back stack, Back from the success screen comes
        // back to this form.
        transaction.addToBackStack(null)
        transaction.commit()
    }


}
