/*
 * Runs the SDK's login screen: account-and-password, guest, Google and Facebook sign-in, plus a
 * language picker. Before the views are used, initVariables reads the encrypted config into
 * loginMethods, and onCreateView uses that list to show or hide each sign-in button. Clicks go
 * through onClick, and the external sign-ins come back through onActivityResult. Each server call
 * gets a Response.Listener built by one of the on...Success factories. On success the listener
 * stores the session, broadcasts "com.splay.login.success" locally with the session as a parcel,
 * and finishes the host activity with RESULT_OK; otherwise it shows a locked-account dialog,
 * ConfirmMobileFragment or an error message.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

/**
 * The fragment is its own click listener, so every tappable view registered here is routed through
 * the single onClick dispatcher by view id.
 */
class LoginFragment : BaseFragment(), View.OnClickListener {

    private var btnForgot: TextView? = null
    /**
     * Internal rather than private, and read again inside the response listeners: the not-active
     * branches copy the current field text into ConfirmMobileFragment's arguments.
     */
    internal var editUsername: TextInputEditText? = null
    internal var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var inputLayoutPassword: TextInputLayout? = null
    private var btnLogin: Button? = null
    private var btnQuickLogin: Button? = null
    /**
     * The Facebook LoginButton handles its own click, so it is never given this fragment as a
     * click listener; its result arrives through callbackManager instead.
     */
    private var btnLoginFacebook: LoginButton? = null
    private var btnLoginGoogle: ImageButton? = null
    private var btnClose: ImageButton? = null
    /**
     * Created in onCreateView and fed every activity result in onActivityResult, so the Facebook
     * button's registered callback only fires if that forwarding runs.
     */
    private var callbackManager: CallbackManager? = null
    private var dividerGroup: Group? = null

    /**
     * Built in initActions from the two input layouts; onClick calls validate on it and only then
     * sends the account login request.
     */
    private var form: Form? = null

    /**
     * Created in onCreateView with email requested on top of the default sign-in scope; signIn
     * launches its intent.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Login method keys from the decrypted config, such as "LOGIN_FAST", "LOGIN_GG" and
     * "LOGIN_FB". It stays null if processArguments fails, and then onCreateView leaves every
     * button as the layout defines it.
     */
    private var loginMethods: ArrayList<String>? = null

    // Counts spinner selections so the initial automatic selection is ignored
    var spinnerSelectionCount = 0


    /**
     * Binds the views, builds the Google client, applies loginMethods to button visibility, and
     * wires the language spinner and the Facebook callback. The view fields it fills are required
     * by initActions, onClick and the listeners, so those depend on this running first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mParent = inflater.inflate(R.layout.fragment_login, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        inputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)

        btnLogin = mParent!!.findViewById(R.id.btn_login)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        dividerGroup = mParent!!.findViewById(R.id.group)
        btnLoginGoogle = mParent!!.findViewById(R.id.btn_gg)
        btnLoginFacebook = mParent!!.findViewById(R.id.btn_fb)
        // onActivityCreated sets this background again as a compound drawable, with custom
        // padding.
        btnLoginFacebook!!.setBackgroundResource(R.drawable.btn_background_facebook)

        // The close button is looked up in the host activity's layout, not in this fragment's
        // view, so it exists only while the fragment is attached to an activity that defines it.
        btnClose = activity!!.findViewById(R.id.btn_close)

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(activity as Activity, gso)
        // The guest button always gets the listener here, even when loginMethods is null or omits
        // "LOGIN_FAST"; in that case it is hidden, but only if the list exists.
        btnQuickLogin!!.setOnClickListener(this)

        btnForgot = mParent!!.findViewById(R.id.txt_forgot_pass)
        // Each method is toggled independently. For example, a list of ["LOGIN_FB"] hides the
        // guest and Google buttons and shows Facebook and the divider. The divider is only ever
        // switched on here, so with neither social method present it keeps the layout's own
        // visibility.
        if (loginMethods != null) {
            if (loginMethods!!.contains("LOGIN_FAST")) {
                btnQuickLogin!!.visibility = View.VISIBLE
                btnQuickLogin!!.setOnClickListener(this)
            } else {
                btnQuickLogin!!.visibility = View.GONE
            }
            // The Google button gets its click listener only in this branch, so with a null list
            // or without "LOGIN_GG" tapping it does nothing.
            if (loginMethods!!.contains("LOGIN_GG")) {
                btnLoginGoogle!!.visibility = View.VISIBLE
                btnLoginGoogle!!.setOnClickListener(this)
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginGoogle!!.visibility = View.GONE
            }
            if (loginMethods!!.contains("LOGIN_FB")) {
                btnLoginFacebook!!.visibility = View.VISIBLE
                dividerGroup!!.visibility = View.VISIBLE
            } else {
                btnLoginFacebook!!.visibility = View.GONE
            }
        }

        // These three listeners are set unconditionally; the close button's lookup above must have
        // found a view or this line throws.
        btnLogin!!.setOnClickListener(this)
        btnForgot!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)


        // The adapter below fills the spinner from a string-array resource; the selected item's
        // text, not its position, decides the locale.
        val spinner: Spinner = mParent!!.findViewById(R.id.language_spinner)
        // Create an ArrayAdapter using the string array and the language item layout
        ArrayAdapter.createFromResource(
            mContext,
            R.array.language_array,
            R.layout.spinner_item_language
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            spinner.adapter = adapter
        }
        // set spinner listener
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A Spinner fires onItemSelected once when its adapter is attached. The first call
                // (spinnerSelectionCount 0) is skipped so the screen is not re-localized on open. The
                // user's first real pick arrives with spinnerSelectionCount 1 and is applied.
                if (spinnerSelectionCount > 0) {
                    // Only an exact match on this label selects "vi"; any other item, including a
                    // different spelling of it, falls through to "en". updateViews gets
                    // loginMethods again so the reloaded screen keeps the same set of sign-in
                    // buttons.
                    if (TextUtils.equals(spinner.selectedItem.toString(), "Tiếng Việt")) {
                        updateViews("vi", loginMethods)
                    } else {
                        updateViews("en", loginMethods)
                    }
                }
                // Incremented after the check, so the automatic first call moves the count from 0
                // to 1 without changing the locale.
                spinnerSelectionCount++
            }
        }

        // This must exist before registerCallback below, and it must stay the same instance that
        // onActivityResult later forwards results to.
        callbackManager = CallbackManager.Factory.create()
        // Asks Facebook for the email and public profile; the Graph request in onSuccess relies on
        // these to return email and name.
        btnLoginFacebook!!.setReadPermissions(listOf("email", "public_profile"))
        // Binding the button to this fragment makes the Facebook login activity return its result
        // to this fragment's onActivityResult, where it is passed to callbackManager.
        btnLoginFacebook!!.fragment = this
        // Callback registration
        btnLoginFacebook!!.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            // A successful Facebook login only yields an access token. This makes a second
            // asynchronous Graph "me" call for the profile fields, and only its callback sends the
            // SDK's own Facebook login request.
            override fun onSuccess(loginResult: LoginResult) {
                val request =
                    GraphRequest.newMeRequest(loginResult.accessToken) { user, response ->
                        try {
                            // A null user means the Graph call returned no profile; that case
                            // shows the same network toast as being offline. The display name is
                            // sent in two argument positions. The error listener comes from
                            // onLoginError with the Facebook analytics tag.
                            if (Utils.isNetworkAvailable(activity as Context) && user != null) {
                                nwHelper.loginFacebook(
                                    TAG,
                                    user.optString("id"),
                                    user.optString("email"),
                                    user.optString("name"),
                                    user.optString("name"),
                                    user.optString("gender"),
                                    user.optString("token_for_business"), onLoginFBSuccess(),
                                    onLoginError("api_facebook_login")
                                )
                            } else {
                                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                // The Graph request returns only the fields listed here, so each optString above
                // reads one of these five names and yields an empty string for any the user did
                // not share.
                val parameters = Bundle()
                parameters.putString("fields", "id,email,gender,name,token_for_business")
                request.parameters = parameters
                request.executeAsync()
            }

            // Cancel and error only log; no toast or loading state is changed, so the screen stays
            // as it was.
            override fun onCancel() {
                Log.e("Login_Facebook", "User_Canceled")
            }

            override fun onError(exception: FacebookException) {
                Log.e("Login_Facebook", "" + exception.toString())
            }
        })

        return mParent
    }

    /**
     * Runs after onCreateView, so the Facebook button exists here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The background drawable is reused as the left compound drawable. The padding uses the
        // fb_margin_override dimensions, left and right sharing one value, to replace the button's
        // built-in padding.
        val drawableFacebook = mContext.resources.getDrawable(R.drawable.btn_background_facebook)
        btnLoginFacebook!!.setCompoundDrawables(drawableFacebook, null, null, null)
        btnLoginFacebook!!.setPadding(
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_lr),
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_top),
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_lr),
            mContext.resources.getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
        )
    }

    //Sign in Google
    private fun signIn() {
        // The result comes back to onActivityResult tagged with RC_SIGN_IN; that request code is
        // what separates it from Facebook's results.
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * A null account makes this a no-op, so a failed Google sign-in only shows the warning logged
     * in handleSignInResult. The account fields go through toString, so a null id, email or name
     * is sent as the text "null" rather than throwing. An empty string fills the fourth argument.
     */
    private fun loginWithGoogleAccount(account: GoogleSignInAccount?) {
        if (account != null) {
            nwHelper.loginGoogle(
                TAG,
                account.id.toString(),
                account.email.toString(),
                account.displayName.toString(),
                "",
                onLoginGGSuccess(),
                onError(
                    "api_google_login",
                    getString(R.string.maintain_error_message)
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * Hook from BaseFragment; its only job here is loading the login configuration.
     */
    override fun initVariables() {
        processArguments()
    }

    /**
     * Reads and decrypts the "config.sdk" asset via Utils.decrypt, parses it as JSON and keeps the
     * login method list. If decryption or parsing throws, the stack trace is printed and
     * loginMethods stays null.
     */
    private fun processArguments() {
        try {
            val config = Utils.decrypt("config.sdk", mContext)
            val json = JSONObject(config)
            val splayConfig = SplayConfig.parseConfiguration(json)
            // Stored before setLoginMethod so onCreateView and later updateViews calls see the
            // same list the base class was given.
            this.loginMethods = splayConfig.loginMethods
            setLoginMethod(loginMethods);
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the validation form and records the screen view. It dereferences both input layouts
     * with !!, so it must run after onCreateView has bound them.
     */
    override fun initActions() {
        // A new Form on every call. Each field gets only a NotEmptyValidator, so any non-blank
        // input passes client-side and real checks happen on the server.
        form = Form()
        val usernameValidate =
            AppCompatValidate(
                inputLayoutUsername!!
            )
        usernameValidate.addValidator(NotEmptyValidator(mContext))
        val passwordValidate =
            AppCompatValidate(
                inputLayoutPassword!!
            )
        passwordValidate.addValidator(NotEmptyValidator(mContext))
        form!!.addValidates(usernameValidate)
        form!!.addValidates(passwordValidate)
        AnalyticsHelper.sendScreenView(getActivity() as Activity, "login")
    }

    /**
     * Receives both the Google result (RC_SIGN_IN) and Facebook's results. When offline, neither
     * is processed: callbackManager never sees the Facebook result and the Google result is
     * dropped; only the network toast is shown.
     */
    override fun onActivityResult(requestCode: Int, responseCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, responseCode, data)
        if (Utils.isNetworkAvailable(activity as Context)) {
            // Every result is offered to the Facebook callback manager first, including Google's;
            // it reacts only to request codes from its own login flow.
            callbackManager!!.onActivityResult(requestCode, responseCode, data)
            if (requestCode == RC_SIGN_IN) {
                if (responseCode == Activity.RESULT_OK) {
                    // Parses the signed-in account out of the returned intent; handleSignInResult
                    // then unwraps it or catches the sign-in failure.
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    handleSignInResult(task)
                } else if (responseCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(mContext, getString(R.string.user_canceled), Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(mContext, getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        } else {
            Toast.makeText(
                    mContext,
                    getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
                )
                .show()
        }
    }

    /**
     * getResult throws ApiException when sign-in failed, for example when the user lacks a valid
     * account or the client is misconfigured. The status code is logged and null is passed on,
     * which loginWithGoogleAccount ignores.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            loginWithGoogleAccount(account)
        } catch (ex: ApiException) {
            Log.w(TAG, "signInResult:failed code=" + ex.statusCode)
            loginWithGoogleAccount(null)
        }
    }

    /**
     * Single dispatcher for every clickable view registered in this fragment. mLastClickTime is
     * shared with the base class and blocks repeat taps within one second of the last accepted
     * tap.
     */
    override fun onClick(v: View) {
        // Both values come from elapsedRealtime in milliseconds. For example, an accepted tap at
        // 5000 ms blocks a tap at 5600 ms (600 < 1000) but not one at 6100 ms. Ignored taps do not
        // move the timestamp, so the window never stretches.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            R.id.btn_login -> {
                // Validation failures show their errors through the input layouts and stop here,
                // before any loading indicator appears.
                if (form!!.validate()) {
                    // Loading is shown before the network check, which is why the offline branch
                    // must hide it again.
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity as Context)) {
                        // The trim predicate drops leading and trailing characters up to and
                        // including space, so spaces and control characters around the username
                        // are removed. The password is sent exactly as typed.
                        nwHelper.login(
                            TAG, editUsername!!.text.toString().trim { it <= ' ' },
                            editPassword!!.text.toString(),
                            onLoginSuccess("splay_account"), onError(
                                "api_splay_login",
                                getString(R.string.maintain_error_message)
                            )
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(
                                mContext,
                                getString(R.string.network_error_message),
                                Toast.LENGTH_SHORT
                            )
                            .show()
                    }
                }
            }
            // Guest login skips form validation entirely; it uses the same success listener
            // factory with the "guest_account" type, so analytics and session handling match an
            // account login.
            R.id.btn_guest_login -> {
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity as Context)) {
                    nwHelper.guestLogin(
                        TAG,
                        onLoginSuccess("guest_account"),
                        onError("api_guest_login", getString(R.string.maintain_error_message))
                    )
                } else {
                    hideLoading()
                    Toast.makeText(
                            mContext,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        )
                        .show()
                }
            }
            // No loading indicator is shown for Google sign-in; the network is checked again in
            // onActivityResult when the sign-in activity returns.
            R.id.btn_gg -> {
                if (Utils.isNetworkAvailable(activity as Context)) {
                    signIn()
                } else {
                    Toast.makeText(
                            activity,
                            getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        )
                        .show()
                }
            }
            // Adding the transaction to the back stack lets the system back action return from
            // ForgotPassFragment to this login screen in the same container.
            R.id.txt_forgot_pass -> {
                val fragment = ForgotPassFragment()
                val manager = activity!!
                    .supportFragmentManager
                val tran = manager.beginTransaction()
                tran.replace(R.id.container, fragment)
                tran.addToBackStack(null)
                tran.commit()
            }

            // Closing finishes the host activity with RESULT_OK, the same code as a successful
            // login. The local "com.splay.login.cancel" broadcast is what tells listeners that no
            // one logged in.
            R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                val intent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Builds the listener for account and guest login responses; type is the analytics label for
     * the login kind. Success is status true with error_code 0. It saves the session, logs a login
     * or registration event, broadcasts the session and finishes the host activity. Failures
     * branch on error_code.
     */
    private fun onLoginSuccess(type: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                // The opt getters never throw on missing keys: a missing status reads false and a
                // missing error_code or first_login reads 0. So a response with status true and no
                // error_code counts as success.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                // Clears any Facebook SDK login state on every response, success or failure,
                // before the result is examined.
                LoginManager.getInstance().logOut()
                // Both the account and the guest flow report under the "api_splay_login" event
                // name; only the type passed to the login and registration events tells them
                // apart.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_splay_login", "success", "success")   // log event
                    // deserialize is unwrapped with !!, so a null result throws here and the
                    // exception is reported in the catch block below.
                    val session = SplaySession.deserialize(response)!!
                    if (session != null) {
                        preferenceHelper!!.setSession(session)
                        // first_login 0 means a returning login. Any other value, for example 1,
                        // is passed through to the registration event and also sets the user
                        // properties with the session's user id.
                        if (!TextUtils.isEmpty(type)) {
                            if (firstLogin == 0) {
                                AnalyticsHelper.logLoginEvent(type)
                            } else {
                                AnalyticsHelper.logCompletedRegistrationEvent(
                                    type,
                                    firstLogin
                                )
                                AnalyticsHelper.setUserProperties(type, session.userId)
                            }
                        }
                        // The account type decides whether the email is cleared before broadcasting
                        if (session.accountType == 0) {
                            val intent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            session.email = ""
                            bundle.putParcelable("com.valraren.gamesdk.user", session)
                            intent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, session.userName)
                            // The broadcast and welcome message happen even if the activity is
                            // already finishing; only setResult and finish are skipped in that
                            // case. mContext is cast to Activity, so this assumes the fragment's
                            // context is the host activity.
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        } else if (session.accountType == 1) {
                            // Account type 1 broadcasts the session with its email intact. A
                            // session whose accountType is neither 0 nor 1 is saved to preferences
                            // but produces no broadcast and does not finish the activity.
                            val intent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            bundle.putParcelable("com.valraren.gamesdk.user", session)
                            intent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, session.userName)
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        }
                    }
                } else {
                    // A locked account wipes stored preferences before and again on cancel, so no
                    // earlier session survives.
                    if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                        preferenceHelper!!.clear()
                        AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -48")   // log event
                        DialogManager.showLockedAccountDialog(
                            mContext,
                            response.optString("message"),
                            object : DialogManager.CustomDialogOnClick {
                                // Dialog buttons are told apart by view id; any other id from the
                                // dialog does nothing here.
                                override fun onClick(v: View) {
                                    when (v.id) {
                                        R.id.btn_cancel -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")   // log event
                                            preferenceHelper!!.clear()
                                        }
                                        R.id.btn_call -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")   // log event
                                            val packageManager = mContext.packageManager
                                            // ACTION_DIAL only opens the dialer with the number
                                            // filled in; it does not place the call.
                                            // resolveActivity is checked first because
                                            // startActivity would throw ActivityNotFoundException
                                            // when no dialer exists.
                                            val intent = Intent(Intent.ACTION_DIAL)
                                            intent.data = Uri.parse("tel:19000000")
                                            if (intent.resolveActivity(packageManager) != null) {
                                                mContext.startActivity(intent)
                                            } else {
                                                Toast.makeText(
                                                    mContext,
                                                    mContext.getString(R.string.dial_app_not_install),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            })
                    } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                        AnalyticsHelper.sendEvent("api_splay_login", "error", "error: -49")   // log event
                        // An inactive account is sent to ConfirmMobileFragment, which gets the
                        // typed username and password as arguments. Adding it to the back stack
                        // lets back return to this screen.
                        val fragment: Fragment = ConfirmMobileFragment()
                        val manager = activity!!
                            .supportFragmentManager
                        val tran = manager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                        bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                        fragment.arguments = bundle
                        tran.replace(R.id.container, fragment)
                        tran.addToBackStack(null)
                        tran.commit()
                    } else {
                        // Unlisted error codes show the server's message in a dismiss-only dialog.
                        // standardizeLog turns that message into the analytics label.
                        val message = response.optString("message")
                        val error = Utils.standardizeLog(message)
                        AnalyticsHelper.sendEvent(
                            "api_splay_login",
                            "error",
                            error
                        )   // log event
                        DialogManager.showPositiveDialog(
                            mContext,
                            mContext.resources.getString(R.string.title_login_err),
                            message,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    }
                }
            } catch (ex: Exception) {
                // Exceptions from parsing or from the !! unwraps are reported to analytics only
                // when they carry a message; the user sees nothing and loading is already hidden.
                if (!TextUtils.isEmpty(ex.message)) {
                    val error = Utils.standardizeLog(ex.message)
                    AnalyticsHelper.sendEvent("api_splay_login", "error", error)   // log event
                }
                ex.printStackTrace()
            }
        }
    }

    /**
     * Facebook variant of the success listener with the fixed type "facebook". It keeps the
     * session's email in the broadcast, does not clear the Facebook SDK login state, and finishes
     * only while the fragment is still added. Unlisted errors use a toast instead of a dialog.
     */
    fun onLoginFBSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                // Same success test as the other listeners: status true and error_code 0, with
                // missing keys reading false and 0.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_facebook_login", "success", "success")   // log event
                    val session = SplaySession.deserialize(response)!!
                    if (session != null) {
                        preferenceHelper!!.setSession(session)
                        if (firstLogin == 0) {
                            AnalyticsHelper.logLoginEvent("facebook")
                        } else {
                            AnalyticsHelper.logCompletedRegistrationEvent("facebook", firstLogin)
                            AnalyticsHelper.setUserProperties("facebook", session.userId)
                        }
                        val intent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        bundle.putParcelable("com.valraren.gamesdk.user", session)
                        intent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, session.userName)
                        // isAdded is checked before the activity is touched, since this listener
                        // can run after the fragment is detached; the broadcast above has already
                        // been sent either way.
                        if (isAdded) {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else {
                    // The locked-account handling matches the other listeners, except that its
                    // analytics label is the bare error number rather than an "error: " prefixed
                    // text.
                    if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                        AnalyticsHelper.sendEvent("api_facebook_login", "error", "-48")   // log event
                        preferenceHelper!!.clear()
                        DialogManager.showLockedAccountDialog(
                            mContext,
                            response.optString("message"),
                            object : DialogManager.CustomDialogOnClick {
                                override fun onClick(v: View) {
                                    when (v.id) {
                                        R.id.btn_cancel -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")   // log event
                                            preferenceHelper!!.clear()
                                        }
                                        R.id.btn_call -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")   // log event
                                            val packageManager = mContext.packageManager
                                            val intent = Intent(Intent.ACTION_DIAL)
                                            intent.data = Uri.parse("tel:19000000")
                                            if (intent.resolveActivity(packageManager) != null) {
                                                mContext.startActivity(intent)
                                            } else {
                                                Toast.makeText(
                                                    mContext,
                                                    mContext.getString(R.string.dial_app_not_install),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            })
                    } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                        AnalyticsHelper.sendEvent("api_facebook_login", "error", "error: -49")   // log event
                        // This passes whatever the username and password fields currently hold
                        // into ConfirmMobileFragment's arguments.
                        val fragment: Fragment = ConfirmMobileFragment()
                        val manager = activity!!
                            .supportFragmentManager
                        val tran = manager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                        bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                        fragment.arguments = bundle
                        tran.replace(R.id.container, fragment)
                        tran.addToBackStack(null)
                        tran.commit()
                    } else {
                        val message = response.optString("message")
                        val error = Utils.standardizeLog(message)
                        AnalyticsHelper.sendEvent("api_facebook_login", "error", error)   // log event
                        // Prefixing with an empty string turns a missing message into the text ""
                        // rather than a null argument.
                        Toast.makeText(mContext, "" + message, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (ex: Exception) {
                if (!TextUtils.isEmpty(ex.message)) {
                    val error = Utils.standardizeLog(ex.message)
                    AnalyticsHelper.sendEvent("api_facebook_login", "error", error)   // log event
                }
                ex.printStackTrace()
            }
        }
    }

    /**
     * Listener for a user-info response tied to an already created session. It finishes the login
     * directly when the profile is complete enough; otherwise it asks the user to update their
     * account first.
     */
    private fun onGetUserInfoSuccess(user: SplaySession?): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                // Success is status true with error_code 0. An error response equal to
                // ERROR_CODE_SESSION_EXPIRED is not sent to analytics; other errors are logged,
                // with no message to the user.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")   // log event
                    // If "data" is missing, optJSONObject returns null and the next line throws;
                    // the catch below logs it.
                    val userInfo = response.optJSONObject("data")
                    val mobile = userInfo.optString("mobile")
                    val email = userInfo.optString("email")
                    val facebookEmail = userInfo.optString("facebook_email")
                    val googleEmail = userInfo.optString("google_email")

                    // Complete means a mobile number plus at least one of the three emails. For
                    // example, mobile set with only google_email set finishes login; an empty
                    // mobile always opens the update dialog, whatever emails exist.
                    if (!TextUtils.isEmpty(mobile) && (TextUtils.isEmpty(email)
                            .not() || TextUtils.isEmpty(facebookEmail)
                            .not() || TextUtils.isEmpty(googleEmail).not())
                    ) {
                        val intent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        // The email is cleared on the passed session before it is parceled, and
                        // user is unwrapped with !!, so a null session throws into the catch.
                        user!!.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", user)
                        intent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, user.userName)
                        if (isAdded) {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    } else {
                        showUpdateInfoDialog(user)
                    }
                } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                    val message = response.optString("message")
                    val error = Utils.standardizeLog(message)
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "error",
                        error
                    )   // log event
                }
            } catch (ex: Exception) {
                if (!TextUtils.isEmpty(ex.message)) {
                    val error = Utils.standardizeLog(ex.message)
                    AnalyticsHelper.sendEvent("api_user_info", "error", error)   // log event
                }
                Log.e(TAG, "#onGetUserInfoSuccess-Exception: " + ex.message)
            }
        }
    }

    /**
     * Google variant of the success listener with the fixed type "google". Like the account
     * listener it clears the Facebook SDK login state first. It always blanks the email before
     * broadcasting, whatever the account type.
     */
    private fun onLoginGGSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                val firstLogin = response.optInt("first_login")
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_google_login", "success", "success")   // log event
                    val session = SplaySession.deserialize(response)!!
                    if (session != null) {
                        preferenceHelper!!.setSession(session)
                        if (firstLogin == 0) {
                            AnalyticsHelper.logLoginEvent("google")
                        } else {
                            AnalyticsHelper.logCompletedRegistrationEvent("google", firstLogin)
                            AnalyticsHelper.setUserProperties("google", session.userId)
                        }
                        val intent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        session.email = ""
                        bundle.putParcelable("com.valraren.gamesdk.user", session)
                        intent.putExtras(bundle)
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        Utils.showWelcomeMessage(mContext, session.userName)
                        // Same guard as the account flow: the broadcast and welcome message are
                        // sent first, and only setResult and finish depend on the activity not
                        // already finishing.
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else {
                    // The error branches mirror onLoginSuccess, reported under the
                    // "api_google_login" event name.
                    if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                        AnalyticsHelper.sendEvent("api_google_login", "error", "error: -48")   // log event
                        preferenceHelper!!.clear()
                        DialogManager.showLockedAccountDialog(
                            mContext,
                            response.optString("message"),
                            object : DialogManager.CustomDialogOnClick {
                                override fun onClick(v: View) {
                                    when (v.id) {
                                        R.id.btn_cancel -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "cancel")   // log event
                                            preferenceHelper!!.clear()
                                        }
                                        R.id.btn_call -> {
                                            AnalyticsHelper.sendEvent("locked_account_dialog", "click", "call_cskh")   // log event
                                            val packageManager = mContext.packageManager
                                            val intent = Intent(Intent.ACTION_DIAL)
                                            intent.data = Uri.parse("tel:19000000")
                                            if (intent.resolveActivity(packageManager) != null) {
                                                mContext.startActivity(intent)
                                            } else {
                                                Toast.makeText(
                                                    mContext,
                                                    mContext.getString(R.string.dial_app_not_install),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        }
                                    }
                                }
                            })
                    } else if (errorCode == Constants.ERROR_CODE_ACCOUNT_NOT_ACTIVE) {
                        AnalyticsHelper.sendEvent("api_google_login", "error", "error: -49")   // log event
                        val fragment: Fragment = ConfirmMobileFragment()
                        val manager = activity!!
                            .supportFragmentManager
                        val tran = manager.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("com.valraren.gamesdk.user_name", editUsername!!.text.toString())
                        bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                        fragment.arguments = bundle
                        tran.replace(R.id.container, fragment)
                        tran.addToBackStack(null)
                        tran.commit()
                    } else {
                        val message = response.optString("message")
                        val error = Utils.standardizeLog(message)
                        AnalyticsHelper.sendEvent(
                            "api_google_login",
                            "error",
                            error
                        )   // log event
                        DialogManager.showPositiveDialog(
                            mContext,
                            mContext.resources.getString(R.string.title_login_err),
                            message,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                    }
                }
            } catch (ex: Exception) {
                if (!TextUtils.isEmpty(ex.message)) {
                    val error = Utils.standardizeLog(ex.message)
                    AnalyticsHelper.sendEvent("api_google_login", "error", error)   // log event
                }
                Log.e(TAG, "#onLoginGGSuccess-Exception: " + ex.message)
            }
        }
    }

    /**
     * Error listener for transport failures, used by the Facebook request. It hides loading,
     * records a connection_error analytics event and shows the maintenance message whatever the
     * failure was.
     */
    fun onLoginError(tag: String): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            // The analytics label comes from the cause's message, but only when the error itself
            // also has a message; otherwise the fixed text "connection_error" is sent.
            if (error.cause != null && !TextUtils.isEmpty(error.message)) {
                val errorLog = Utils.standardizeLog(error.cause!!.message)
                AnalyticsHelper.sendEvent(tag, "connection_error", errorLog)   // log event
            } else {
                AnalyticsHelper.sendEvent(tag, "connection_error", "connection_error")   // log event
            }
            Toast.makeText(
                mContext,
                mContext.getString(R.string.maintain_error_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Shows the update-account dialog. Both of its buttons complete the login with the given
     * session (its email untouched), and one of them also opens an account page in a browser.
     */
    private fun showUpdateInfoDialog(user: SplaySession?) {
        // The dialog is built with the SDK's application context rather than mContext; the click
        // handling below still uses mContext for starting activities and broadcasting.
        DialogManager.showUpdateInfoDialog(
            SplayGameSDK.appContext,
            object : DialogManager.CustomDialogOnClick {
                override fun onClick(v: View) {
                    when (v.id) {
                        // The browser is started before the broadcast. If no app can handle the
                        // page, startActivity throws ActivityNotFoundException, the catch skips
                        // the rest, and login is neither broadcast nor the activity finished.
                        R.id.btn_ok -> {
                            AnalyticsHelper.sendEvent("update_account_dialog", "click", "ok")   // log event
                            try {
                                val intent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse("http://account-portal.example"))
                                mContext.startActivity(intent)
                                val loginIntent = Intent("com.splay.login.success")
                                val loginBundle = Bundle()
                                loginBundle.putParcelable("com.valraren.gamesdk.user", user)
                                loginIntent.putExtras(loginBundle)
                                LocalBroadcastManager.getInstance(mContext)
                                    .sendBroadcast(loginIntent)
                                Utils.showWelcomeMessage(mContext, user!!.userName)
                                if (mContext != null && !(mContext as Activity).isFinishing) {
                                    activity!!.setResult(Activity.RESULT_OK)
                                    (mContext as Activity).finish()
                                }
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        }
                        // This dialog button, sharing the guest button's id, skips the account
                        // page and completes the login at once; analytics records it as a cancel.
                        R.id.btn_guest_login -> {
                            AnalyticsHelper.sendEvent("update_account_dialog", "click", "cancel")   // log event
                            val intent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            intent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(intent)
                            Utils.showWelcomeMessage(mContext, user!!.userName)
                            if (mContext != null && !(mContext as Activity).isFinishing) {
                                activity!!.setResult(Activity.RESULT_OK)
                                (mContext as Activity).finish()
                            }
                        }
                    }
                }
            })
    }

    companion object {
        /**
         * Request code for the Google sign-in activity; onActivityResult compares against it to
         * pick out Google's result from the others it receives.
         */
        private const val RC_SIGN_IN = 9001
    }
}
