/*
 * Shows the username sign-up screen, checks its input locally, sends the registration request, and
 * then moves the user to a follow-up screen based on the server reply. onCreateView inflates the
 * layout, wires the buttons and builds the checkbox label with two tappable links. initActions
 * builds the validation form that onClick depends on. A valid register tap stores the username and
 * password in fields and sends them through nwHelper. The listener from onRegisterSuccess reads
 * the JSON reply, and the success, duplicate-name and other-error outcomes each lead to a
 * different fragment, toast or dialog.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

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

import java.util.Random

import org.json.JSONObject

class RegisterAccountFragment : BaseFragment(), View.OnClickListener {

    /**
     * Hold the raw text captured at the last valid register tap. The reply listener and
     * showRegisterSuccess read them later to pass the credentials on in fragment arguments, so
     * they must be set before the request is sent.
     */
    var username: String = ""
    var password: String = ""
    var i: Int = 0
    
    private lateinit var textInputLayoutPassword: TextInputLayout
    private lateinit var textInputLayoutPasswordConfirm: TextInputLayout
    private lateinit var editUsername: TextInputEditText
    private lateinit var editPassword: TextInputEditText
    private lateinit var btnRegister: Button
    private lateinit var btnRegisterMobile: ImageButton
    private lateinit var btnClose: ImageButton
    private lateinit var checkBoxToS: CheckBox

    /**
     * Assigned only in initActions. onClick calls validate on it, so a register tap before
     * initActions runs would hit an uninitialized lateinit.
     */
    private lateinit var form: Form

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mParent = inflater.inflate(R.layout.fragment_register_account, container, false)

        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        btnRegister = mParent!!.findViewById(R.id.btn_register)
        btnRegisterMobile = mParent!!.findViewById(R.id.btn_mobile_register)
        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)
        // Looked up in the hosting activity rather than in the inflated layout, so the close
        // button lives in the activity's own view tree and this call needs the fragment to be
        // attached.
        btnClose = activity!!.findViewById(R.id.btn_close)

        btnRegister.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnRegisterMobile.setOnClickListener(this)

        // checkbox term of service
        val tos = object : ClickableSpan() {
            // Opens the terms page by replacing the activity's main container with a WebFragment
            // whose link argument is tos. Adding it to the back stack lets Back return to this
            // form.
            override fun onClick(widget: View) {
                // widget is a TextView
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Cancels the widget's pending click so that tapping the link inside the
                    // checkbox label does not also toggle the checkbox.
                    widget.cancelPendingInputEvents()
                }

                val b = Bundle()
                b.putString("link", "tos")
                val fragment = WebFragment()

                val fragmentManager = activity!!.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragment.setArguments(b)
                fragmentTransaction.replace(R.id.container, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }

            // Keeps the default link colours from the superclass and forces an underline so the
            // link reads as tappable.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        val privacyPolicy = object : ClickableSpan() {
            // Works the same as the terms link but passes privacy as the link argument.
            override fun onClick(widget: View) {
                // widget is a TextView
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }

                val b = Bundle()
                b.putString("link", "privacy")
                val fragment = WebFragment()

                val fragmentManager = activity!!.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragment.setArguments(b)
                fragmentTransaction.replace(R.id.container, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // Each span covers its whole string, so the entire translated phrase is tappable.
        // EXCLUSIVE_EXCLUSIVE stops the span from spreading to text inserted at either edge.
        val tosText = SpannableString(getString(R.string.tos_2))
        tosText.setSpan(tos, 0, tosText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyText = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacyText.setSpan(privacyPolicy, 0, privacyText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // expandTemplate puts the two spanned strings in place of ^1 and ^2 in the template and
        // keeps their spans. LinkMovementMethod is what routes taps on the label to those spans.
        val agreementContent = TextUtils.expandTemplate(getString(R.string.tos_and_privacy), tosText, privacyText)
        checkBoxToS.text = agreementContent
        checkBoxToS.movementMethod = LinkMovementMethod.getInstance()

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "account_register")
    }

    override fun initActions() {
        // build validation form

        form = Form()

        // Username rules, run on the raw edit text: not empty, 4 to 30 ASCII letters or digits,
        // and not digits only. For example, abc1 passes, while 12345 fails the third check. A
        // SimplePasswordValidator with a username-specific message comes last.
        val usernameValidate = Validate(editUsername)
        usernameValidate.addValidator(NotEmptyValidator(mContext))
        val usernameLengthValidator = RegExpValidator(mContext, R.string.validator_user_name_string_length)
        usernameLengthValidator.setPattern("^[A-Za-z0-9]{4,30}$")
        usernameValidate.addValidator(usernameLengthValidator)
        val usernameOnlyNumberValidator = RegExpValidator(mContext, R.string.validator_user_name_only_number)
        usernameOnlyNumberValidator.setPattern("(?!^\\d+$)^.+$")
        usernameValidate.addValidator(usernameOnlyNumberValidator)
        usernameValidate.addValidator(SimplePasswordValidator(mContext, R.string.validator_simple_user))

        // Password rules go through the TextInputLayout so errors show on the floating label. The
        // value must not be empty, must match a pattern needing at least one letter, at least one
        // digit and 6 to 32 characters from the allowed set, and must pass a separate whitespace
        // check. For example, abc123 passes the pattern, while abcdef fails it for lacking a
        // digit.
        val passwordValidate = AppCompatValidate(textInputLayoutPassword)
        passwordValidate.addValidator(NotEmptyValidator(mContext))
        val passwordLengthValidator = RegExpValidator(mContext, R.string.validator_password_length)
        passwordLengthValidator.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,\'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$")
        passwordValidate.addValidator(passwordLengthValidator)
        passwordValidate.addValidator(PasswordContainWhiteSpaceValidator(mContext))

        // Cross-field checks that pair the password with its confirmation and with the username,
        // plus the terms checkbox.
        val passwordConfirmValidate = AppCompatConfirmValidate(textInputLayoutPassword,
                textInputLayoutPasswordConfirm)

        val userNotEqualValidate = AppCompatNotEqualValidate(editUsername, textInputLayoutPassword)

        val checkBoxValidate = CheckBoxValidate(checkBoxToS)

        // form
        form.addValidates(usernameValidate)
        // The validates are kept in the order username, password, confirm, not-equal, checkbox.
        // The result of form.validate gates the register action in onClick.
        form.addValidates(passwordValidate)
        form.addValidates(passwordConfirmValidate)
        form.addValidates(userNotEqualValidate)
        form.addValidates(checkBoxValidate)
    }

    override fun onClick(view: View) {
        // Debounce: a tap within 1000 ms of the last accepted one is dropped without updating the
        // timestamp. For example, with taps at 5000, 5600 and 6100 ms of elapsed time, the first
        // and third are accepted and the second is ignored. elapsedRealtime does not jump when the
        // wall clock is changed.
        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
            mLastClickTime = SystemClock.elapsedRealtime()
        } else {
            return
        }

        when (view.id) {
            R.id.btn_register -> {
                if (form.validate()) {
                    // show loading
                    showLoading("", true)

                    // param
                    username = editUsername.text.toString()
                    // Neither field is trimmed when stored. The request below sends the username
                    // with leading and trailing characters at or below a space removed, so " abc1
                    // " is sent as abc1, while later fragments receive it with the spaces.
                    password = editPassword.text.toString()

                    // check connection
                    if (Utils.isNetworkAvailable(activity)) {
                        // send register request
                        nwHelper.registerByUsername(TAG, username.trim { it <= ' ' }, password,
                                onRegisterSuccess(),
                                onError("api_register_account",
                                        getString(R.string.maintain_error_message)))
                    } else {
                        // Offline: the request is never sent, so the loading shown above is
                        // dismissed here before the toast.
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message),
                                Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.btn_mobile_register -> {
                // Unlike the other navigations, this uses the fragment's own manager and
                // container_1, so the mobile form replaces whatever that manager hosts there, and
                // Back returns here.
                val fragmentManager = fragmentManager!!
                val fragmentTransaction = fragmentManager.beginTransaction()
                val fragment = RegisterMobileFragment()

                fragmentTransaction.replace(R.id.container_1, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
            R.id.btn_close -> {
                // Sets the activity result to OK, finishes the activity, then sends an in-process
                // local broadcast with the login cancel action for any registered receiver.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                val intent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
        }
    }

    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        // The listener logs the raw JSON and hides the loading first, so the spinner is gone
        // whichever branch follows, including when an exception is caught below.
        return Response.Listener { response ->

            // hide dialog
            logger!!.info(TAG, response.toString())
            hideLoading()

            try {

                // get data
                val status = response.optBoolean("status")
                // optBoolean and optInt fall back to false and 0 when a key is missing. So a reply
                // with status true but no error_code counts as success, and a reply without status
                // never does.
                val errorCode = response.optInt("error_code")
                // get first_login param and push log
                val firstLogin = response.optInt("first_login")

                if (status && errorCode == 0) {
                    // send event
                    AnalyticsHelper.sendEvent("api_register_account",
                            "success", "success")

                    // A null result from deserialize throws here. The outer catch only prints the
                    // exception, so the user stays on this form with no message.
                    val user = SplaySession.deserialize(response)!!
                    // save current session
                    preferenceHelper!!.setSession(user)
                    // log sự kiện đk thành công.
                    AnalyticsHelper.logCompletedRegistrationEvent("splay_account", firstLogin)

                    showRegisterSuccess(user)
                } else {
                    // Duplicate name: when a data array is present, the suggestion screen gets the
                    // typed username, the array as a JSON string and the password. Without the
                    // array, only a generic error toast appears.
                    if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                        // send event
                        AnalyticsHelper.sendEvent("api_register_account",
                                "error", "error: -30")

                        val names = response.optJSONArray("data")
                        if (names != null) {

                            // show suggest
                            val fragment = DuplicateUsernameFragment()
                            val fragmentManager = activity!!.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            // put in bundle
                            val bundle = Bundle()
                            bundle.putString("com.valraren.gamesdk.user_name", username)
                            bundle.putString("com.valraren.gamesdk.user_name.list", names.toString())
                            bundle.putString("com.valraren.gamesdk.user_pw", password)
                            fragment.arguments = bundle
                            fragmentTransaction.replace(R.id.container, fragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        } else {
                            // send event
                            AnalyticsHelper.sendEvent("api_register_account",
                                    "error", "error: " + "suggestion_names_empty")

                            Toast.makeText(mContext, getString(R.string.error), Toast.LENGTH_SHORT)
                                    .show()
                        }
                    } else {
                        // Any other failure shows the server's message in a dialog. It also sends
                        // the message to analytics after Utils.standardizeLog reshapes it.
                        val msg = response.optString("message")

                        // send event
                        val errReport = Utils.standardizeLog(msg)
                        AnalyticsHelper.sendEvent("api_register_account",
                                "error", errReport)
                        DialogManager.showPositiveDialog(mContext,
                                mContext.resources.getString(R.string.title_register_err), msg,
                                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Passes the stored username and password plus the parceled session to the success screen. It
     * depends on the fields set at the last register tap.
     */
    fun showRegisterSuccess(user: SplaySession) {
        // show register success
        val fragment = RegisterSuccessFragment()
        val fragmentManager = activity!!.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // put in bundle
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.user_name", username)
        bundle.putString("com.valraren.gamesdk.user_pw", password)
        bundle.putParcelable("com.valraren.gamesdk.user", user)
        fragment.arguments = bundle
        fragmentTransaction.replace(R.id.container, fragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    companion object {
        // helper
        private const val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm"

        /**
         * Builds a string of the requested length by drawing each character uniformly from the 36
         * allowed digits and lowercase letters. Size 8 makes eight independent picks with repeats
         * allowed, and size 0 returns an empty string.
         */
        private fun getRandomString(sizeOfRandomString: Int): String {
            val random = Random()
            val sb = StringBuilder(sizeOfRandomString)
            for (i in 0 until sizeOfRandomString) {
                sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
            }
            return sb.toString()
        }
    }

}
