/*
 * Lets the user settle on a new username after registration reports that the requested one is
 * taken, then either registers a new account or binds the current guest account under that name.
 * The fragment's arguments provide the password, the original username, a JSON list of suggested
 * names and a flag that picks between those two paths. onCreateView wires the views and reads the
 * arguments, initActions builds the username validator form, and onClick sends one of three
 * network calls through nwHelper. Each call's response listener hides the loading view, reads
 * status/error_code from the JSON and either stores the session and moves on, or shows an error
 * dialog. username, password, isUpdateFastLogin and mLastClickTime are shared between the click
 * handlers and the listeners.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.ActionTextInputEditText
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.gamesdk.widgets.EditTextActionListener
import com.valraren.splay.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DuplicateUsernameFragment : BaseFragment(), View.OnClickListener {

    /**
     * Its text becomes `username` when Register is tapped; checking a suggestion radio button
     * overwrites it.
     */
    var editUsername: ActionTextInputEditText? = null
    var inputLayoutUsername: TextInputLayout? = null
    var radioGroup: RadioGroup? = null

    private var btnClose: ImageButton? = null
    private var btnQuickLogin: Button? = null
    private var args: Bundle? = null

    /**
     * Starts as the name passed in the arguments and is replaced by the edit field's text on each
     * Register tap. `password` is set only from the arguments and never edited here.
     */
    var username = ""
    var password = ""
    /**
     * When true, Register binds the stored guest user id through bindAccount instead of creating a
     * new account with registerByUsername.
     */
    private var isUpdateFastLogin = false

    /**
     * Created in initActions; onClick dereferences it, so Register must not be handled before
     * initActions has run.
     */
    private var form: Form? = null

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                     savedInstanceState: Bundle?): View? {
        // Every later findViewById in this class, including the radio listener's, goes through
        // mParent, so it must be assigned first.
        mParent = inflater.inflate(R.layout.fragment_duplicate_username, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        radioGroup = mParent!!.findViewById(R.id.radio_group_username)
        val btnRegister = mParent!!.findViewById<Button>(R.id.btn_register)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        btnClose = mParent!!.findViewById(R.id.btn_close)

        btnRegister.setOnClickListener(this)
        btnQuickLogin!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        editUsername!!.setActionIconId(R.drawable.ic_refresh_blue)

        // The refresh icon resends the original `username` field (not the edit text) with the
        // password to ask again. The answer is handled by onGetSuggestionSuccess, which treats the
        // duplicate-account error as the normal result and refills the suggestions.
        editUsername!!.setListener(object : EditTextActionListener {
            override fun onActionClick(v: View?) {
                val isNetworkAvailable = Utils.isNetworkAvailable(activity)
                if (isNetworkAvailable) {
                    nwHelper.registerByUsername(
                            TAG,
                            username,
                            password,
                            onGetSuggestionSuccess(),
                            onError("api_register_account", mContext.getString(R.string.maintain_error_message))
                    )
                } else {
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Picking a suggestion only copies its text into the edit field; the user can still change
        // it before validation.
        radioGroup!!.setOnCheckedChangeListener { group, checkedId ->
            val radioButton: RadioButton = mParent!!.findViewById(checkedId)
            if (radioButton != null)
                editUsername!!.setText(radioButton.text)
        }

        processArguments()
        return mParent
    }

    /**
     * Each key is optional, and a missing key leaves the field's default. The suggestion list
     * arrives as a JSON string holding an array of objects with a "UserName" entry. Parsing stops
     * at the first bad element: with three entries whose second is not an object, one radio button
     * is added, then the JSONException is printed and the rest are skipped.
     */
    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_pw")) {
                password = args!!.getString("com.valraren.gamesdk.user_pw")!!
            }

            if (args!!.containsKey("com.valraren.gamesdk.user_name.list")) {
                val jsonArray: JSONArray
                try {
                    jsonArray = JSONArray(args!!.getString("com.valraren.gamesdk.user_name.list")!!)
                    if (jsonArray.length() > 0) {
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val radioButton = RadioButton(mContext)
                            radioButton.text = jsonObject.optString("UserName")
                            radioGroup!!.addView(radioButton)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // This name is the one the refresh action resends, so it must be the name the server
            // rejected.
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")!!
            }
            if (args!!.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                isUpdateFastLogin = args!!.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)
            }
        }
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "duplicate_username")
    }

    /**
     * Must run after onCreateView because it dereferences inputLayoutUsername. The
     * NotEqualValidator captures `password` at this moment, which relies on processArguments
     * having already filled it.
     */
    override fun initActions() {
        form = Form()
        val usernameValidateCheck = AppCompatValidate(inputLayoutUsername!!)
        usernameValidateCheck.addValidator(NotEmptyValidator(mContext))
        val usernameLengthValidator: RegExpValidator = RegExpValidator(
                mContext,
                R.string.validator_user_name_string_length)
        // Letters and digits only, 4 to 30 characters: "abc" fails for length, "ab_cd" fails for
        // the underscore, "player01" passes.
        usernameLengthValidator.pattern = "^[A-Za-z0-9]{4,30}$"
        usernameValidateCheck.addValidator(usernameLengthValidator)
        val usernameOnlyNumberValidator: RegExpValidator = RegExpValidator(
                mContext,
                R.string.validator_user_name_only_number)
        // The lookahead rejects names made only of digits: "12345" fails, while "abc12" and "1a"
        // pass.
        usernameOnlyNumberValidator.pattern = "(?!^\\d+$)^.+$"
        usernameValidateCheck.addValidator(usernameOnlyNumberValidator)
        usernameValidateCheck.addValidator(NotEqualValidator(mContext, password, R.string.validator_username_different_from_pass))
        usernameValidateCheck.addValidator(SimplePasswordValidator(mContext, R.string.validator_simple_user))
        form!!.addValidates(usernameValidateCheck)
        setTitle(getString(R.string.title_signup))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_register -> {

                // Taps less than 1000 ms after the previous accepted tap are ignored.
                // mLastClickTime is also used by the guest button, so a tap on either one blocks
                // both for a second.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // If validation fails, no loading view is shown and nothing is sent.
                if (form!!.validate()) {
                    showLoading("", true)
                    // Set before branching so that showRegisterSuccess later passes the name that
                    // was actually submitted.
                    username = editUsername!!.text.toString()
                    if (!isUpdateFastLogin) {
                        val isNetworkAvailable = Utils.isNetworkAvailable(activity)
                        if (isNetworkAvailable) {
                            nwHelper.registerByUsername(
                                    TAG,
                                    username.trim { it <= ' ' },
                                    password,
                                    onRegisterSuccess(),
                                    onError("api_register_account", mContext.getString(R.string.maintain_error_message))
                            )
                        } else {
                            // The loading view was shown before the network check, so it has to be
                            // hidden on this early exit too.
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        val isNetworkAvailable = Utils.isNetworkAvailable(activity)
                        if (isNetworkAvailable) {
                            // Binds the account of the guest currently stored in preferenceHelper
                            // to the chosen username and the password from the arguments.
                            nwHelper.bindAccount(
                                    TAG,
                                    preferenceHelper!!.userId,
                                    username,
                                    password,
                                    "",
                                    onBindAccountSuccess(),
                                    onError("api_register_guest_login", mContext.getString(R.string.maintain_error_message))
                            )
                        } else {
                            hideLoading()
                            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            R.id.btn_close -> {
                // Closing returns RESULT_OK to the caller even though nothing was registered.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_guest_login -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // Guest login needs no validation, so the loading view is shown right after the
                // debounce check.
                showLoading("", true)
                val isNetworkAvailable = Utils.isNetworkAvailable(activity)
                if (isNetworkAvailable)
                    nwHelper.guestLogin(TAG, onLoginSuccess(), onLoginError())
                else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    /**
     * Success requires both status true and error_code 0. first_login is read with optInt, so a
     * missing key becomes 0 and only an explicit 1 logs the completed-registration event. If
     * status or error_code is missing, the JSONException branch only logs analytics, and the user
     * sees just the loading view disappear.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> =
            Response.Listener { response ->
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    val status = response.getBoolean("status")
                    val errorCode = response.getInt("error_code")
                    val firstLogin = response.optInt("first_login")
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                        val user = SplaySession.deserialize(response)!!
                        // The session is stored before moving to the success screen, so that
                        // screen and later code find the new user in preferences.
                        preferenceHelper!!.setSession(user)
                        if(firstLogin == 1){
                            AnalyticsHelper.logCompletedRegistrationEvent("splay_account",firstLogin)
                            AnalyticsHelper.setUserProperties("splay_account",user.userId)
                        }
                        showRegisterSuccess(user)
                    } else {
                        val message = response.optString("message")
                        AnalyticsHelper.sendEvent("api_register_account", "error", Utils.standardizeLog(message))
                        DialogManager.showPositiveDialog(mContext,
                                mContext.resources.getString(R.string.title_register_err),
                                message,
                                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    }

                } catch (e: JSONException) {
                    AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                    e.printStackTrace()
                }

            }

    /**
     * Here the duplicate-account code counts as success because the request only serves to get
     * fresh suggestions. Any other code, including 0, goes to the error dialog branch. An empty or
     * missing "data" array leaves the current radio buttons in place; a non-empty one replaces
     * them all.
     */
    fun onGetSuggestionSuccess(): Response.Listener<JSONObject> =
            Response.Listener { response ->
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    val errorCode = response.getInt("error_code")
                    if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                        val dataUsername = response.optJSONArray("data")
                        AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                        if (dataUsername != null) {
                            try {
                                if (dataUsername.length() > 0) {
                                    radioGroup!!.removeAllViews()
                                    for (i in 0 until dataUsername.length()) {
                                        val jsonObject = dataUsername.getJSONObject(i)
                                        val radioButton = RadioButton(mContext)
                                        radioButton.text = jsonObject.optString("UserName")
                                        radioGroup!!.addView(radioButton)
                                    }
                                }
                            } catch (e: JSONException) {
                                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                                e.printStackTrace()
                            }

                        }
                    } else {
                        val message = response.optString("message")
                        AnalyticsHelper.sendEvent("api_register_account", "error", Utils.standardizeLog(message))
                        DialogManager.showPositiveDialog(mContext,
                                mContext.resources.getString(R.string.title_register_err),
                                message,
                                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    }

                } catch (e: JSONException) {
                    AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                    e.printStackTrace()
                }
            }

    /**
     * Passes the username, the password and the session to RegisterSuccessFragment. Because the
     * transaction is added to the back stack, pressing back returns to this screen.
     */
    fun showRegisterSuccess(user: SplaySession?) {
        val registerSuccessFragment = RegisterSuccessFragment()
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.user_name", username)
        bundle.putString("com.valraren.gamesdk.user_pw", password)
        bundle.putParcelable("com.valraren.gamesdk.user", user)
        registerSuccessFragment.arguments = bundle
        transaction.replace(R.id.container, registerSuccessFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * first_login is read with getInt, so if the key is missing the JSONException is thrown before
     * any session is stored. The Facebook logOut runs before the status check, so it also happens
     * when the server reports a failure. On success the session is stored, a local
     * "com.splay.login.success" broadcast carries the user, and the host activity finishes with
     * RESULT_OK.
     */
    private fun onLoginSuccess(): Response.Listener<JSONObject> =
            Response.Listener { response ->
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    val status = response.getBoolean("status")
                    val errorCode = response.getInt("error_code")
                    val firstLogin = response.getInt("first_login")
                    LoginManager.getInstance().logOut()
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                        val user = SplaySession.deserialize(response)!!
                        if (user != null) {
                            preferenceHelper!!.setSession(user)
                            if(firstLogin == 1){
                                AnalyticsHelper.logCompletedRegistrationEvent("guest_account",firstLogin)
                                AnalyticsHelper.setUserProperties("guest_account",user.userId)
                            }
                            // publish new event
                            val loginIntent = Intent("com.splay.login.success")
                            val bundleIntent = Bundle()
                            bundleIntent.putParcelable("com.valraren.gamesdk.user", user)
                            loginIntent.putExtras(bundleIntent)
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(loginIntent)
                            Utils.showWelcomeMessage(mContext, user.userName)
                            // Skips finishing when the activity is already finishing, so finish
                            // and setResult are not repeated.
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        }
                    } else {
                        val message = response.optString("message")
                        AnalyticsHelper.sendEvent("api_register_guest_login", "error", Utils.standardizeLog(message))
                        DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    }

                } catch (e: JSONException) {

                    AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                    e.printStackTrace()
                }
            }

    /**
     * Logs the cause's message if there is one, otherwise a generic label. The user always gets
     * the same maintenance toast either way.
     */
    private fun onLoginError(): Response.ErrorListener =
            Response.ErrorListener { error ->
                hideLoading()
                // Volley errors often wrap the real exception; its message is logged only when it
                // is not empty.
                if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error", Utils.standardizeLog(error.cause!!.message))
                } else {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error", "connection_error")
                }
                Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
            }

    /**
     * Follows the same success test as onRegisterSuccess and stores the bound session before
     * showing the success screen, but it sends no registration-completed events.
     */
    private fun onBindAccountSuccess(): Response.Listener<JSONObject> =
            Response.Listener { response ->
                logger!!.info(TAG, response.toString())
                hideLoading()
                try {
                    val status = response.getBoolean("status")
                    val errorCode = response.getInt("error_code")
                    val firstLogin = response.optInt("first_login")
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                        val user = SplaySession.deserialize(response)!!
                        preferenceHelper!!.setSession(user)
                        // Uses the same success screen as plain registration, so a bound guest
                        // sees the new username and password.
                        showRegisterSuccess(user)
                    } else {
                        val message = response.optString("message")
                        AnalyticsHelper.sendEvent("api_register_guest_login", "error", Utils.standardizeLog(message))
                        DialogManager.showPositiveDialog(mContext,
                                mContext.resources.getString(R.string.title_register_err),
                                message,
                                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    }

                } catch (e: JSONException) {
                    AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                    e.printStackTrace()
                }

            }
}
