/*
 * Acts as the single entry point a game uses for login, logout, payments, social sharing and
 * analytics, built around one process-wide instance that the companion's init creates and then
 * reuses. init must run first with an Activity: it stores that Activity as appContext, attaches
 * the preference, network, logging and analytics helpers to the shared instance, and starts an
 * asynchronous configuration request whose success or error listener fills configuration. Later
 * calls such as showLoginForm, logout and the purchase listeners read configuration and the
 * preference helper. They answer the game mostly through local broadcasts such as
 * com.splay.login.success or com.splay.logout.error. Activity results must be forwarded to
 * handleActivityResult so that login cancellation and Facebook callbacks are delivered. Several
 * analytics events are guarded by boolean flags in shared preferences, so each fires at most once
 * while its flag stays false.
 */
package com.valraren.gamesdk.core

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.Arrays
import java.util.Locale

import org.hubjs.sdk.Tracker
import org.hubjs.sdk.extra.HubjsApplication
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the per-instance state of the shared SDK object. The protected constructor means instances
 * come from the companion's init, which creates one on the first call and reuses it afterwards.
 */
class SplayGameSDK
/**
 * SDK constructor
 */
protected constructor() {
    // Kept exactly as passed to init, so that showLoginForm can re-run init with the same keys and
    // the config listeners can copy them into preferences once configuration arrives.
    var apiKey: String? = null
    var sandboxApiKey: String? = null
    // Set by init. Most methods here dereference it with !!, so they throw if init has not run.
    var nwHelper: SplayNetworkHelper? = null
    var preferenceHelper: SplayPrefHelper? = null
    // Null until the config request answers. The success listener fills it from the server reply;
    // the error listener fills it from the encrypted cache or from a default with one login
    // method. savedUserServer and the login intents depend on it being set.
    var configuration: SplayConfig? = null

    /**
     * Get this object's logger.
     *
     * @return this object's logger
     * @see SplayLogHelper
     */
    var logger: SplayLogHelper? = null
    // Created by openDialog and by savedUserServer's fallback path. closeDialog dismisses it only
    // while it is showing, so calling closeDialog from every listener has no effect when the
    // dialog never appeared.
    private var dialog: ProgressDialog? = null
    private var fbLogger: AppEventsLogger? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    var autoLogin = true
    private var tracker: Tracker? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null

    // Callback used to hand the externally visible address, read in the background, back to the
    // caller.
    internal interface ExternalIpInterface {
        /**
         * Method to send back the external IP address as a flat string
         *
         * @param externalIp - external IP address.
         */
        fun callback(externalIp: String?)
    }

    // Reads the external address in doInBackground, because Android forbids network access on the
    // main thread. It then passes the result, which may be an empty string, to the listener on the
    // main thread in onPostExecute.
    private class ExternalIP(private val listener: ExternalIpInterface) : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg urls: Void?): String? {
            return externalIpAddress
        }

        override fun onPostExecute(result: String?) {
            listener.callback(result)
        }
    }

    fun setUseSDKButton(isUseFloatButton: Boolean) {
    }

    // Fires the first-level event only once. The FIRST_COMPLETE_LEVEL flag defaults to true and is
    // written false before logging, so a second call reads false and does nothing. A null context
    // skips everything, including the flag write.
    fun trackFirstCompleteLevel(context: Context?, userId: String?, isSuccess: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(context, "FIRST_COMPLETE_LEVEL", true)) {
            SharedPrefHelper.writeBoolean(context, "FIRST_COMPLETE_LEVEL", false)
            // AnalyticsHelper may not be prepared if the game calls this before init, so it is
            // prepared on demand from the given context.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompleteFirstLevelEvent(userId, isSuccess)
        }
    }

    // Same one-shot pattern as trackFirstCompleteLevel, guarded by the COMPLETE_TUTORIAL flag. The
    // companion's logCompletedTutorialEvent does not share this flag and logs on every call.
    fun trackCompleteTutorial(context: Context?, userId: String?, isSuccess: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(context, "COMPLETE_TUTORIAL", true)) {
            SharedPrefHelper.writeBoolean(context, "COMPLETE_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, isSuccess)
        }
    }

    // One-shot under the COMPLETE_OVER_TUTORIAL flag, following the same read-then-clear order as
    // the two methods above.
    fun trackCompleteOverTutorial(context: Context?, userId: String?, isSuccess: Boolean) {
        if (context != null && SharedPrefHelper.readBoolean(context, "COMPLETE_OVER_TUTORIAL", true)) {
            SharedPrefHelper.writeBoolean(context, "COMPLETE_OVER_TUTORIAL", false)
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedOverTutorialEvent(userId, isSuccess)
        }
    }

    // Accepts only the six event names matched below; each one is handed to sentEventToServer and
    // the method returns. Any other name, or null, falls through to the "not exist" log. For
    // example, "vtc_complete_load_role" is sent once, while "vtc_complete_tutorial" only logs,
    // because that name is not matched here.
    fun trackEvent(context: Context?, eventName: String?) {
        Log.i(TAG, "trackEvent")
        if (context != null) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            if (eventName != null) {
                when (eventName) {
                    VTC_COMPLETE_LOAD_SDK -> {
                        sentEventToServer(context, VTC_COMPLETE_LOAD_SDK)
                        return
                    }
                    VTC_COMPLETE_CREATE_ROLE -> {
                        sentEventToServer(context, VTC_COMPLETE_CREATE_ROLE)
                        return
                    }
                    VTC_COMPLETE_FIRST_UPDATE -> {
                        sentEventToServer(context, VTC_COMPLETE_FIRST_UPDATE)
                        return
                    }
                    VTC_COMPLETE_LOAD_SERVER_LIST -> {
                        sentEventToServer(context, VTC_COMPLETE_LOAD_SERVER_LIST)
                        return
                    }
                    VTC_COMPLETE_LOAD_ROLE -> {
                        sentEventToServer(context, VTC_COMPLETE_LOAD_ROLE)
                        return
                    }
                    VTC_COMPLETE_EXTRACT_OBB -> {
                        sentEventToServer(context, VTC_COMPLETE_EXTRACT_OBB)
                        return
                    }
                }
            }
            Log.i(TAG, "Event name not exist")
        }
    }

    // Uses the event name itself as the preference key, so each name reaches AppsFlyer and
    // Firebase at most once while that flag stays false. The Firebase bundle is built with the
    // instance's tracker, so init must have set tracker and mFirebaseAnalytics, or the !! throws.
    private fun sentEventToServer(context: Context?, eventName: String) {
        Log.i(TAG, "sentEventToServer")
        if (context != null && SharedPrefHelper.readBoolean(context, eventName, true)) {
            SharedPrefHelper.writeBoolean(context, eventName, false)
            AppsFlyerLib.getInstance().logEvent(appContext, eventName, null)
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, Utils.getBundleAppsFlyer(context, eventName, defaultInstance!!.tracker!!, ""))
            // The first-update event also emits af_update through the instance's AppsFlyer handle,
            // using the Facebook SDK's application context.
            if (VTC_COMPLETE_FIRST_UPDATE.equals(eventName)) {
                Log.i(TAG, "send event af_update")
                mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "af_update", null)
            }
        } else {
            Log.i(TAG, "$eventName have been called one time")
        }
    }

    // Returns the stored DEVICE_ID. It returns an empty string when no value is stored or when
    // context is null.
    fun getDeviceID(context: Context?): String {
        return if (context != null) {
            SharedPrefHelper.readString(context, "DEVICE_ID", "")
        } else ""
    }

    /**
     * Set value true or false to use Splay Logger, must use this method to enable logging
     *
     * @param isEnableLog true to enable logging and show a log will be created
     * @see SplayLogHelper
     */
    fun setEnableLog(isEnableLog: Boolean) {
        // preferenceHelper must already be set by init; otherwise the !! throws.
        preferenceHelper!!.isEnableLogging = isEnableLog
    }

    /**
     * Set new value for SDK APP key
     *
     * @param apiKey apiKey
     */
    fun setApiKeyPreference(apiKey: String?) {
        // A null key is stored as an empty string rather than left unchanged, so passing null
        // clears any key saved earlier.
        if (apiKey != null) {
            preferenceHelper!!.apiKey = apiKey
        } else {
            preferenceHelper!!.apiKey = ""
            Log.w(TAG, "apiKey is null")
        }
    }

    /**
     * Set new value for SDK sandbox APP key
     *
     * @param sandboxApiKey SandboxApiKey
     */
    fun setSandboxApiKeyPreference(sandboxApiKey: String?) {
        // Same null handling as setApiKeyPreference: null becomes an empty string and a warning is
        // logged.
        if (sandboxApiKey != null) {
            preferenceHelper!!.sandboxApiKey = sandboxApiKey
        } else {
            preferenceHelper!!.sandboxApiKey = ""
            Log.w(TAG, "SandboxApiKey is null")
        }
    }

    /**
     * Set new value for service id
     *
     * @param serviceID serviceId
     */
    fun setServiceIDPreference(serviceID: Long) {
        // Copied from the parsed configuration by the config success listener; it has no other
        // caller in this class.
        preferenceHelper!!.serviceId = serviceID
    }

    // If the configuration has not arrived yet, init runs again and the device check is posted to
    // run 3 s later, so the asynchronous config request has time to complete; a sleep would block
    // the main thread that delivers its response. If configuration is still null then,
    // savedUserServer broadcasts a login error and does not call the server.
    fun showLoginForm() {
        Log.i(TAG, "#showLoginForm")
        // With no network, only a toast is shown and no broadcast reaches the game, so a listener
        // waiting for a login result hears nothing.
        if (Utils.isNetworkAvailable(appContext)) {
            if (configuration == null) {
                Log.i(TAG, "call again method init")
                // Re-running init relies on appContext and the keys stored by an earlier init
                // call.
                init(appContext!!, defaultInstance!!.apiKey, defaultInstance!!.sandboxApiKey)
                Handler(Looper.getMainLooper()).postDelayed({ savedUserServer() }, 3000)
                return
            }
            savedUserServer()
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Invite friend from Facebook
     *
     * @param context
     * @param listener
     */
    fun inviteFacebook(context: Context?, listener: OnInviteFacebookListener) {
        // Stores a fresh CallbackManager in the companion on every call; handleActivityResult
        // forwards results to whichever manager was created last. Logging out first forces the
        // login flow to run again, so InviteFacebookLoginCallback receives a new result. context
        // must be a non-null Activity, or the !! or the cast throws.
        SplayGameSDK.mFbCallBackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logOut()
        LoginManager.getInstance()
                .registerCallback(SplayGameSDK.mFbCallBackManager, InviteFacebookLoginCallback(context!!, listener))
        LoginManager.getInstance()
                .logInWithReadPermissions(context as Activity?, Arrays.asList("email", "public_profile"))
    }

    /**
     * Share a link on Facebook
     *
     * @param contentLink
     * @param context
     * @param listener
     */
    fun postFacebook(contentLink: String?, context: Context?, listener: OnPostFacebookListener?) {
        // When ShareDialog.canShow is false, no dialog appears and the listener is never called.
        // Exceptions, including a context that is not an Activity, are reported through
        // listener.onError with the exception message.
        try {
            SplayGameSDK.mFbCallBackManager = CallbackManager.Factory.create()
            val shareDialog = ShareDialog((context as Activity?))
            shareDialog.registerCallback(SplayGameSDK.mFbCallBackManager, PostFacebookCallback(listener))
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val content = ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(contentLink))
                        .build()
                shareDialog.show(content)
            }
        } catch (e: Exception) {
            listener?.onError("Exception " + e.message)
        }
    }

    /**
     * Buy item in app
     *
     * @param productId
     * @param orderId
     */

    fun buyInAppItem(productId: String, orderId: String) {
        // Logs the pair through the SDK logger as productId--orderId; for example, gem_1 and A42
        // give gem_1--A42.
        logger!!.error("IAP", "$productId--$orderId")
        // An accountType of 1 shows the guest-login payment dialog instead of the payment screen.
        // Any other value opens AuthenActivity on the frag_payment fragment, carrying order_id and
        // product_id in the extras.
        if (preferenceHelper!!.accountType != 1) {
            val intent = Intent(appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putString("fragment_name", "frag_payment")
            bundle.putString("order_id", orderId)
            bundle.putString("product_id", productId)
            intent.putExtras(bundle)
            appContext!!.startActivity(intent)
        } else {
            DialogManager.showGuestLoginPaymentDialog(appContext!!, BuyInAppItemDialogClick())
        }
    }

    /**
     * Call api get config
     *
     */
    private fun config() {
        // Only starts the request; the result arrives later on the listeners below. Without
        // network no listener runs, so configuration stays null, and a later showLoginForm re-runs
        // init.
        Log.i(TAG, "#getConfig")
        if (Utils.isNetworkAvailable(appContext)) {
            try {
                nwHelper!!.getRemoteConfiguration(onGetConfigSuccess(), onGetConfigError())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * When call api getConfig success
     *
     */
    private fun onGetConfigSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            /**
             * Accepts the configuration only when status is true and error_code is 0; error_code 0
             * with status false is treated as an error. It first caches the raw JSON, encrypted,
             * under config.sdk, which the error listener reads back on a later failed request. It
             * then parses the reply and copies the keys, the logging switch and the service id
             * into preferences.
             */
            override fun onResponse(response: JSONObject) {
                Log.i(TAG, "onGetConfigSuccess = $response")
                logger!!.info(TAG, response.toString())
                closeDialog()
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    if (!TextUtils.isEmpty(response.toString())) {
                        val jsonConfig: String = response.toString()
                        Utils.encrypt(jsonConfig, "config.sdk", appContext)
                        AnalyticsHelper.sendEvent("api_get_config", "success", "success")
                        // configuration must be assigned before the lines below that read
                        // isShowLog and serviceId through !!.
                        configuration = SplayConfig.parseConfiguration(response)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                        setEnableLog(configuration!!.isShowLog)
                        setServiceIDPreference(configuration!!.serviceId)
                    }
                } else {
                    val logError = Utils.standardizeLog(response.optString("message"))
                    AnalyticsHelper.sendEvent("api_get_config", "error", logError)
                }
            }
        }
    }

    /**
     * When call api getConfig error
     *
     */
    private fun onGetConfigError(): Response.ErrorListener {
        return object : Response.ErrorListener {
            /**
             * Reports the connection error to analytics with the cause's message when there is
             * one, and the generic connection_error otherwise, then closes the dialog before
             * falling back.
             */
            override fun onErrorResponse(error: VolleyError) {
                Log.i(TAG, "onGetConfigError")
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val logError = Utils.standardizeLog("" + error.cause!!.message)
                        AnalyticsHelper.sendEvent("api_get_config", "connection_error", logError)
                    } else {
                        AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
                }
                closeDialog()
                // Fall back to the cached configuration, or to a default one with only Scoin login
                try {
                    // A config cached by an earlier success lets login work offline with the
                    // methods it listed. An empty or missing cache produces a default SplayConfig
                    // whose only login method is LOGIN_SCOIN. Parse failures are swallowed and
                    // leave configuration as it was, possibly null.
                    val jsonConfig: String? = Utils.decrypt("config.sdk", appContext)
                    if (!TextUtils.isEmpty(jsonConfig) && jsonConfig != null) {
                        val response = JSONObject(jsonConfig)
                        configuration = SplayConfig.parseConfiguration(response)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    } else {
                        configuration = SplayConfig()
                        val loginMethods: ArrayList<String> = ArrayList()
                        loginMethods.add("LOGIN_SCOIN")
                        configuration!!.loginMethods = loginMethods
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Call api logout
     *
     * @param isShowDialogLogin open Login activity after logout success
     */
    fun logout(isShowDialogLogin: Boolean) {
        // Facebook and Google sign-outs happen locally before the server call, so they take effect
        // even if the server request later fails.
        val userId: String = preferenceHelper!!.userId
        LoginManager.getInstance().logOut()
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        val googleSignInClient = GoogleSignIn.getClient(appContext!!, options)
        googleSignInClient.signOut()
        // With no stored user there is nothing to end on the server, so success is broadcast at
        // once. timeVisit is reset to 0 on both paths, before any server reply arrives.
        if (!TextUtils.isEmpty(userId)) {
            nwHelper!!.logout(userId, logoutSuccess(isShowDialogLogin, appContext!!), logoutError())
        } else {
            val successIntent = Intent("com.splay.logout.success")
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(successIntent)
        }
        SplayPrefHelper.getInstance(appContext)!!.timeVisit = 0L
    }

    /**
     * init Crashlytic
     *
     */
    fun initCrashlytic(context: Context?) {
        // Enables crash collection. Any exception during setup is only logged, so init continues
        // past it.
        try {
            val firebaseCrashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
            firebaseCrashlytics.setCrashlyticsCollectionEnabled(true)
        } catch (ex: Exception) {
            Log.e(TAG, "Crashlytic Init: " + ex.message)
        }
    }

    /**
     * init Facebook App id
     *
     */
    private fun trackFBInstall(context: Context?) {
        try {
            // The Facebook SDK is initialised before app activation and before the application id
            // is read, and failures are only logged, so init carries on.
            FacebookSdk.sdkInitialize(context)
            AppEventsLogger.activateApp(context)
            trackFacebookApplicationId(context)
        } catch (ex: Exception) {
            Log.e(TAG, "" + ex.message)
        }
    }

    /**
     * Get Facebook Application Id
     *
     */
    private fun trackFacebookApplicationId(ctx: Context?) {
        try {
            // Reads com.facebook.sdk.ApplicationId from the manifest meta-data. A missing bundle
            // or an empty value leaves the stored id unchanged.
            val app: ApplicationInfo = ctx!!.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            val bundle: Bundle? = app.metaData
            if (bundle != null) {
                val fbAppId = bundle.getString("com.facebook.sdk.ApplicationId")
                if (!TextUtils.isEmpty(fbAppId)) {
                    Log.i(TAG, "" + fbAppId)
                    defaultInstance!!.preferenceHelper!!.facebookApplicationId = fbAppId
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
    }

    /**
     * Call api check device
     *
     */
    private fun savedUserServer() {
        Log.i(TAG, "#getSavedUserServer")
        try {
            // A null configuration means neither config listener has run yet. The game then
            // receives com.splay.login.error with a Client_Error message, plus a toast, and no
            // server call is made.
            if (configuration == null) {
                Log.i(TAG, "#getSavedUserServer - configuration is null")
                val errIntent = Intent("com.splay.login.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Client_Error: configuration is null")
                errIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(errIntent)
                Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            } else {
                Log.i(TAG, "#getSavedUserServer - checkDevice")
                // The success reply of checkDevice is handled by CheckDeviceResponseListener,
                // which is given this instance.
                nwHelper!!.checkDevice(checkDeviceSuccessListener(), checkDeviceErrorListener())
            }
        } catch (ex: Exception) {
            // If the code above throws, a loading dialog is shown while the Activity is still
            // alive and checkDevice is tried once more. This retry sits outside any try, so a
            // second failure propagates to the caller.
            if (!appContext!!.isFinishing) {
                dialog = ProgressDialog(appContext!!)
                dialog?.setMessage(appContext!!.getString(R.string.loading))
                dialog?.show()
            }
            nwHelper!!.checkDevice(checkDeviceSuccessListener(), checkDeviceErrorListener())
        }
    }

    private fun checkDeviceSuccessListener(): Response.Listener<JSONObject> {
        return CheckDeviceResponseListener(this)
    }

    private fun checkDeviceErrorListener(): Response.ErrorListener {
        // A failed device check discards the stored session by clearing preferences, then opens
        // AuthenActivity for a fresh login with the configured login methods.
        return object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                closeDialog()
                if (e.cause != null) {
                    if (!TextUtils.isEmpty(e.cause!!.message)) {
                        val log = Utils.standardizeLog(e.cause!!.message)
                        AnalyticsHelper.sendEvent("api_check_device", "connection_error", log)
                    } else {
                        AnalyticsHelper.sendEvent("api_check_device", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_check_device", "connection_error", "connection_error")
                }
                preferenceHelper!!.clear()
                val loginIntent = Intent(appContext, AuthenActivity::class.java)
                val bundle = Bundle()
                // configuration is read with !!; on the normal path savedUserServer reaches
                // checkDevice only after configuration has been set.
                bundle.putStringArrayList("com.valraren.gamesdk.login.methods", configuration!!.loginMethods as ArrayList<String?>)
                loginIntent.putExtras(bundle)
                // NEW_TASK, CLEAR_TOP and SINGLE_TOP reuse an AuthenActivity already on top
                // instead of stacking a second one. The result comes back under RC_REQUEST_LOGIN
                // to handleActivityResult.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                appContext!!.startActivityForResult(loginIntent, Constants.RC_REQUEST_LOGIN)
            }
        }
    }

    // Builds the listener that decides, from the user-info reply, whether the given session is
    // announced as logged in or sent to the update-account dialog.
    fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                closeDialog()
                try {
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                        val data = response.optJSONObject("data")
                        val phone: String = data.optString("mobile")
                        val email: String = data.optString("email")
                        val emailFacebook: String = data.optString("facebook_email")
                        val emailGoogle: String = data.optString("google_email")
                        // An account with a phone number and at least one e-mail is complete; otherwise ask to update it
                        if (!TextUtils.isEmpty(phone) && (!TextUtils.isEmpty(email)
                                || !TextUtils.isEmpty(emailFacebook)
                                || !TextUtils.isEmpty(emailGoogle))) {
                            val successIntent = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            // The email is blanked on the session before it is broadcast, so
                            // receivers of com.splay.login.success get an empty email on this
                            // path.
                            user.email = ""
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            successIntent.putExtras(bundle)
                            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(successIntent)
                            Utils.showWelcomeMessage(appContext, user.userName)
                        } else {
                            // An incomplete account goes to the update-info dialog instead, and no
                            // login broadcast is sent from here.
                            showDialog(user)
                        }
                    } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                        val log = Utils.standardizeLog(response.optString("message"))
                        AnalyticsHelper.sendEvent("api_user_info", "error", log)
                    }
                } catch (ex: Exception) {
                    if (!TextUtils.isEmpty(ex.message)) {
                        val log = Utils.standardizeLog(ex.message)
                        AnalyticsHelper.sendEvent("api_user_info", "error", log)
                    }
                    ex.printStackTrace()
                }
            }
        }
    }

    fun onGetUserInfoError(user: SplaySession): Response.ErrorListener {
        // A network failure on the user-info call does not block login. After the analytics event,
        // the session is broadcast as com.splay.login.success with its email intact, unlike the
        // success path, which blanks it.
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                closeDialog()
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val log = Utils.standardizeLog(error.cause!!.message)
                        AnalyticsHelper.sendEvent("api_user_info", "connection_error", log)
                    } else {
                        AnalyticsHelper.sendEvent("api_user_info", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_user_info", "connection_error", "connection_error")
                }
                val successIntent = Intent("com.splay.login.success")
                val bundle = Bundle()
                bundle.putParcelable("com.valraren.gamesdk.user", user)
                successIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(successIntent)
                Utils.showWelcomeMessage(appContext, user.userName)
            }
        }
    }

    // The server signals success with _code equal to the string "1"; any other value is reported
    // as an error and its message is toasted. A missing _code or message makes getString throw
    // JSONException, which becomes a com.splay.logout.error broadcast with a Server_Error message.
    private fun logoutSuccess(isShowDialogLogin: Boolean, context: Context): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                logger!!.info(TAG, response.toString())
                closeDialog()
                try {
                    val status: String = response!!.getString("_code")
                    if ("1" == status) {
                        AnalyticsHelper.sendEvent("api_log_out", "success", "success")
                        Log.e("Locale", "" + LocaleManager.getLanguage(context))
                        // A Vietnamese locale picks the _vi string resource; every other language
                        // gets the default text.
                        if (TextUtils.equals(LocaleManager.getLanguage(context), "vi")) {
                            Toast.makeText(context, R.string.logout_success_vi, Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(context, R.string.logout_success, Toast.LENGTH_LONG).show()
                        }
                        // Preferences are cleared only on a confirmed success here; the network
                        // error listener clears them as well.
                        preferenceHelper!!.clear()
                        if (isShowDialogLogin) {
                            val intent = Intent(context, AuthenActivity::class.java)
                            val bundle = Bundle()
                            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", configuration!!.loginMethods as ArrayList<String?>)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            intent.putExtras(bundle)
                            (context as Activity).startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
                        }
                        val successIntent = Intent("com.splay.logout.success")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(successIntent)
                    } else {
                        AnalyticsHelper.sendEvent("api_log_out", "error", "error: $status")
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    AnalyticsHelper.sendEvent("api_log_out", "json_exception", "json_exception")
                    val errIntent = Intent("com.splay.logout.error")
                    val bundle = Bundle()
                    bundle.putString("com.splay.gamesdk.error", "Server_Error: " + e.message)
                    errIntent.putExtras(bundle)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(errIntent)
                    e.printStackTrace()
                }
            }
        }
    }

    private fun logoutError(): Response.ErrorListener {
        // Even on a network failure the local session is cleared, so the user is logged out on the
        // device while the game receives com.splay.logout.error with Network_Error.
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                closeDialog()
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val log = Utils.standardizeLog(error.cause!!.message)
                        AnalyticsHelper.sendEvent("api_log_out", "connection_error", log)
                    } else {
                        AnalyticsHelper.sendEvent("api_log_out", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_log_out", "connection_error", "connection_error")
                }
                preferenceHelper!!.clear()
                val errIntent = Intent("com.splay.logout.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Network_Error")
                errIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(errIntent)
            }
        }
    }

    fun showDialog(user: SplaySession) {
        // Records that the update-account dialog was shown, then opens it with a click handler
        // bound to this session.
        AnalyticsHelper.sendEvent("update_account_dialog", "click", "show")
        DialogManager.showUpdateInfoDialog(appContext, ShowDialogClick(user))
    }

    /**
     * Listener for the get purchases api
     *
     */
    fun onGetPurchaseSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            /**
             * Any code of 0 or more counts as success. Each purchase is logged to analytics, but
             * only the last transaction id is sent to savePurchase. For example, three products
             * give three logPurchaseEvent calls and one savePurchase with the third transaction
             * id. An empty list logs success and saves nothing.
             */
            override fun onResponse(response: JSONObject?) {
                logger!!.debug(TAG, response.toString())
                Log.i(TAG, "response.toString() = $response")
                try {
                    val statusCode: Int = response!!.optInt("code")
                    Log.i(TAG, "errorCode - onGetPurchaseSuccess = $statusCode")
                    if (statusCode >= 0) {
                        AnalyticsHelper.sendEvent("api_get_w_purchases", "success", "success")
                        // The result of getList is asserted non-null, so a null list throws and
                        // lands in the catch as an analytics error.
                        val products: List<PurchaseModel?>? = PurchaseModel.getList(response)!!
                        if (products != null && products.size > 0) {
                            for (model in products) {
                                AnalyticsHelper.logPurchaseEvent(model!!.eventName, model.transaction_id, model.payment_type, model.amount, model.currency)
                            }
                            Log.i(TAG, "last-transaction_id = " + products[products.size - 1]!!.transaction_id)
                            nwHelper!!.savePurchase(TAG, preferenceHelper!!.accessToken,
                                    products[products.size - 1]!!.transaction_id, onSavePurchaseSuccess(),
                                    onSavePurchaseError())
                        }
                    } else {
                        AnalyticsHelper.sendEvent("api_get_w_purchases", "error", "error: $statusCode")
                    }
                } catch (ex: Exception) {
                    if (!TextUtils.isEmpty(ex.message)) {
                        val log: String? = Utils.standardizeLog(ex.message)
                        AnalyticsHelper.sendEvent("api_get_w_purchases", "error", log!!)
                    }
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Error listener for the get purchases api
     *
     */
    fun onGetPurchaseError(): Response.ErrorListener {
        // Returns a shared listener object rather than building a new one on each call.
        return GetPurchaseErrorListener
    }

    /**
     * Listener for the save purchases api
     *
     */
    fun onSavePurchaseSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                logger!!.debug(TAG, response.toString())
                Log.i(TAG, "response - onSavePurchaseSuccess = $response")
                try {
                    val statusCode: Int = response!!.optInt("code")
                    // Uses the same "0 or more is success" rule as the get-purchases listener. The
                    // reply changes nothing here beyond the analytics event.
                    if (statusCode >= 0) {
                        Log.i(TAG, "sent success")
                        AnalyticsHelper.sendEvent("api_save_w_purchases", "success", "success")
                    } else {
                        AnalyticsHelper.sendEvent("api_save_w_purchases", "error", "error: $statusCode")
                    }
                } catch (ex: Exception) {
                    if (!TextUtils.isEmpty(ex.message)) {
                        val log: String? = Utils.standardizeLog(ex.message)
                        AnalyticsHelper.sendEvent("api_save_w_purchases", "error", log!!)
                    }
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Error listener for the save purchases api
     *
     */
    fun onSavePurchaseError(): Response.ErrorListener {
        return SavePurchaseErrorListener
    }

    fun getAvatarLink(): String? {
        // Returns an empty string when init has not supplied the helpers. Otherwise the link is
        // built from the stored user id.
        return if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.getAvatarLink(preferenceHelper!!.userId)
        } else {
            ""
        }
    }

    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
        // Without the helpers, the caller's listener is never called; the user only sees an
        // invalid-session toast.
        if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.uploadImage(preferenceHelper!!.accessToken, base64Image,
                    onUploadImageSuccess(callback), onUploadImageError(callback))
        } else {
            Toast.makeText(appContext, appContext!!.getString(R.string.invalid_session), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onUploadImageSuccess(callback: OnUploadImageListener): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                // Passes the server's message, or an empty string when it is absent, to the caller
                // without checking any status field.
                logger!!.info(TAG, response.toString())
                closeDialog()
                AnalyticsHelper.sendEvent("api_upload_image", "success", "success")
                val message: String = response!!.optString("message")
                callback.onSuccess(message)
            }
        }
    }

    private fun onUploadImageError(callback: OnUploadImageListener): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                // Reports to analytics first, then calls callback.onError, which carries no detail
                // about the failure.
                closeDialog()
                if (e.cause != null) {
                    if (!TextUtils.isEmpty(e.cause!!.message)) {
                        val log = Utils.standardizeLog(e.cause!!.message)
                        AnalyticsHelper.sendEvent("api_upload_image", "connection_error", log)
                    } else {
                        AnalyticsHelper.sendEvent("api_upload_image", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_upload_image", "connection_error", "connection_error")
                }
                callback.onError()
            }
        }
    }

    private fun openDialog() {
        // Creates a non-cancelable loading dialog with a transparent window but does not show it.
        // Any exception leaves dialog as it was.
        try {
            dialog = ProgressDialog(appContext)
            dialog?.setMessage(appContext!!.getString(R.string.loading))
            dialog?.setCancelable(false)
            dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (ex: Exception) {
        }
    }

    fun closeDialog() {
        try {
            // Dismisses the dialog only while the Activity is alive and the dialog is showing. A
            // null appContext throws inside the try and is swallowed, so no exception reaches the
            // caller.
            if (!appContext!!.isFinishing && dialog != null && dialog?.isShowing()!!) {
                dialog?.dismiss()
            }
        } catch (ex: Exception) {
        }
    }

    fun sendEventScreen(screenName: String) {
        Log.i(TAG, "sendEventScreen")
        // Logs vtc_event_screen to Firebase with the screen name as the bundle's extra value.
        // Requires init to have set the analytics instance and the tracker.
        defaultInstance!!.mFirebaseAnalytics!!.logEvent(VTC_EVENT_SCREEN, Utils.getBundleAppsFlyer(appContext!!, VTC_EVENT_SCREEN, defaultInstance!!.tracker!!, screenName))
    }

    fun ping_info(sourceIP: String, destinationIP: String, time: Int, data: String) {
        Log.i(TAG, "ping_info")
        // Only pings with time 100 or more are logged. For example, time 150 sends
        // "sourceIP:a-destinationIP:b-time:150-data:d", while time 99 sends nothing.
        if (time >= 100) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(VTC_PING, Utils.getBundleAppsFlyer(appContext!!, VTC_PING, defaultInstance!!.tracker!!, "sourceIP:" + sourceIP + "-destinationIP:" + destinationIP + "-time:" + time + "-data:" + data))
        }
    }

    companion object {
        /**
         * Shared log tag for every message from this class and its companion.
         */
        val TAG = SplayGameSDK::class.java.simpleName
        private const val VTC_COMPLETE_LOAD_SDK = "vtc_complete_load_sdk"
        private const val VTC_COMPLETE_CREATE_ROLE = "vtc_complete_create_role"
        private const val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"
        private const val VTC_COMPLETE_FIRST_OPEN = "vtc_complete_first_open"
        private const val VTC_COMPLETE_LOAD_SERVER_LIST = "vtc_complete_load_server_list"
        private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"
        private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
        private const val VTC_COMPLETE_LOAD_ROLE = "vtc_complete_load_role"
        private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
        private const val VTC_COMPLETE_EXTRACT_OBB = "vtc_complete_extract_obb"
        private const val VTC_EVENT_SCREEN = "vtc_event_screen"
        private const val VTC_DEEP_LINK = "vtc_deep_link"
        private const val VTC_PING = "vtc_ping"
        /**
         * Replaced by every inviteFacebook or postFacebook call; only the most recent manager
         * receives forwarded results.
         */
        var mFbCallBackManager: CallbackManager? = null

        /**
         * Handle activity result with specific requestCode and resultCode based on SDK activities.
         *
         * @param requestCode
         * @param resultCode
         * @param data
         */
        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // For the login request code, only cancellation is acted on, and it becomes
            // com.splay.login.cancel; other login results produce nothing here. Every other
            // request code goes to the Facebook callback manager. If no manager exists yet, the !!
            // throws and the catch drops the result.
            if (requestCode == Constants.RC_REQUEST_LOGIN) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    val loginCanceledIntent = Intent("com.splay.login.cancel")
                    LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginCanceledIntent)
                }
            } else {
                try {
                    mFbCallBackManager!!.onActivityResult(requestCode, resultCode, data)
                } catch (e: Exception) {
                }
            }
        }

        @JvmStatic
        @Synchronized
        fun init(context: Activity, apiKey: String?, sandboxApiKey: String?): SplayGameSDK {
            Log.i(TAG, "init")
            if (defaultInstance == null) {
                defaultInstance = SplayGameSDK()
            }
            appContext = context
            // Set before setApiKeyPreference and the trackers below, all of which use it with !!.
            defaultInstance!!.preferenceHelper = SplayPrefHelper.getInstance(context)
            defaultInstance!!.initCrashlytic(context)
            defaultInstance!!.openDialog()
            defaultInstance!!.nwHelper = SplayNetworkHelper.getInstance()!!.init(appContext, apiKey, sandboxApiKey)
            AnalyticsHelper.prepareAnalytics(appContext)
            defaultInstance!!.fbLogger = AppEventsLogger.newLogger(appContext)
            defaultInstance!!.mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
            defaultInstance!!.logger = SplayLogHelper(appContext)
            defaultInstance!!.mAppsFlyerLib = AppsFlyerLib.getInstance()
            // The application must be a HubjsApplication, or this cast throws.
            defaultInstance!!.tracker = (context.application as HubjsApplication).tracker
            VolleyHelper.getInstance(context)
            defaultInstance!!.apiKey = apiKey
            defaultInstance!!.sandboxApiKey = sandboxApiKey
            defaultInstance!!.setApiKeyPreference(apiKey)
            defaultInstance!!.setSandboxApiKeyPreference(sandboxApiKey)
            setLanguage()
            trackAppFlyerInstall(context)
            defaultInstance!!.preferenceHelper!!.packageName = context.packageName
            Log.i(TAG, "packageName = " + context.packageName)
            AdvertisingIdTask().execute()
            // Runs after the keys are stored in preferences. The reply is asynchronous, so
            // configuration is normally still null when init returns.
            defaultInstance!!.config()
            defaultInstance!!.trackFBInstall(context)
            ExternalIP(ExternalIpCallback()).execute()
            return defaultInstance!!
        }

        /**
         * Volatile so that a value written by init on one thread is visible to others; only code
         * in this class can assign it.
         */
        @Volatile
        var defaultInstance: SplayGameSDK? = null
            private set

        /**
         * Get the current SplayGame SDK instance
         *
         * @return current SplayGameSDK instance
         * @see SplayGameSDK
         */
        @get:Synchronized
        val instance: SplayGameSDK
            get() {
                // When init has not run, this logs a message and the !! below then throws.
                if (defaultInstance == null) {
                    Log.d("SDK Instance is null", Exception("Null Singleton").message)
                }
                return defaultInstance!!
            }

        internal fun trackFirstOpen() {
            Log.i(TAG, "trackFirstOpen")
            // An empty firstOpen preference marks the first open. After logging to AppsFlyer and
            // Firebase it is set to first_open, so later calls do nothing.
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.firstOpen)) {
                Log.i(TAG, "get first open")
                AppsFlyerLib.getInstance().logEvent(appContext, VTC_COMPLETE_FIRST_OPEN, null)
                defaultInstance!!.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_OPEN, Utils.getBundleAppsFlyer(appContext!!, VTC_COMPLETE_FIRST_OPEN, defaultInstance!!.tracker!!, ""))
                defaultInstance!!.preferenceHelper!!.firstOpen = "first_open"
            }
        }

        /**
         * init AppFlyer AppId
         *
         */
        private fun trackAppFlyerInstall(context: Activity) {
            val conversionListener: AppsFlyerConversionListener = ConversionDataListener()
            try {
                // Reads appflyer.key from the manifest meta-data. Without a bundle or a non-empty
                // key, AppsFlyer is not initialised or started here.
                val app: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val bundle: Bundle? = app.metaData
                if (bundle != null) {
                    val appflyerKey: String? = bundle.getString("appflyer.key")
                    if (appflyerKey != null && !TextUtils.isEmpty(appflyerKey)) {
                        AppsFlyerLib.getInstance().init(appflyerKey, conversionListener, appContext!!)
                        // IMEI collection is switched off before start. The AppsFlyer UID and the
                        // key are then stored in preferences.
                        AppsFlyerLib.getInstance().setCollectIMEI(false)
                        AppsFlyerLib.getInstance().start(appContext!!)
                        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                        Log.i(TAG, "appsFlyerId = $appsFlyerId")
                        defaultInstance!!.preferenceHelper!!.appsFlyerId = appsFlyerId
                        defaultInstance!!.preferenceHelper!!.appFlyerKey = appflyerKey
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
            }
        }

        /**
         * The event is triggered when the resource update starts.
         *
         * @param context Current context
         * @param userId Current user id
         * @param isSuccess Status is success or error
         * @see AnalyticsHelper.logStartUpdateResourceEvent
         */
        fun logStartUpdateResourceEvent(context: Context?, userId: String?, isSuccess: Boolean) {
            // Companion loggers prepare analytics on demand from the given context, so they also
            // work before init. Unlike the instance track methods, they log on every call.
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartUpdateResourceEvent(userId, isSuccess)
        }

        /**
         * The event is triggered when the resource update completes.
         *
         * @param context Current context
         * @param userId Current user id
         * @param isSuccess Status is success or error
         * @see AnalyticsHelper.logCompletedUpdateResourceEvent
         */
        fun logCompletedUpdateResourceEvent(context: Context?, userId: String?, isSuccess: Boolean) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedUpdateResourceEvent(userId, isSuccess)
        }

        /**
         * The event is triggered when user starts the tutorial.
         *
         * @param context Current context
         * @param userId Current user id
         * @see AnalyticsHelper.logStartTutorialEvent
         */
        fun logStartTutorialEvent(context: Context?, userId: String?, isSuccess: Boolean) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartTutorialEvent(userId, isSuccess)
        }

        /**
         * The event is triggered when user completes the tutorial level.
         *
         * @param context Current context
         * @param userId Current user id
         * @see AnalyticsHelper.logCompletedTutorialEvent
         */
        fun logCompletedTutorialEvent(context: Context?, userId: String?, isSuccess: Boolean) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, isSuccess)
        }

        /**
         * The event is triggered when user selects a product to purchase.
         *
         * @param context Current context
         * @param productId Current Product id
         * @param paymentType Payment type
         * @see AnalyticsHelper.logInitiatedCheckoutEvent
         */
        fun logInitiatedCheckoutEvent(context: Context?, productId: String?, paymentType: String?) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logInitiatedCheckoutEvent(productId, paymentType)
        }

        /**
         * The event is triggered when user purchased a product.
         *
         * @param context Current context
         * @param productId Current Product id
         * @param paymentType Payment type
         * @param purchaseAmount Total price
         * @see AnalyticsHelper.logPurchaseEvent
         */
        fun logPurchaseEvent(context: Context?, productId: String?, paymentType: String?, purchaseAmount: Double) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            // The amount is passed as its string form, so 9.99 becomes "9.99". It is logged under
            // Firebase's standard purchase event name, with null as the currency.
            AnalyticsHelper.logPurchaseEvent(FirebaseAnalytics.Event.PURCHASE, productId, paymentType, purchaseAmount.toString(), null)
        }

        /**
         * The event is triggered when user achieves another new level.
         *
         * @param context Current context
         * @param newLevel New level what achieved
         * @param userId Current user id
         * @see AnalyticsHelper.logAchievedLevelEvent
         */
        fun logAchievedLevelEvent(context: Context?, newLevel: Long, userId: String?) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logAchievedLevelEvent(newLevel, userId)
        }

        /**
         * The event is triggered when user purchase a product in game with virtual currency.
         *
         * @param context Current context
         * @param productId Current Product id
         * @param virtualCurrencyName Virtual currency's name
         * @param totalValue Total price
         * @see AnalyticsHelper.logSpentCreditsEvent
         */
        fun logSpentCreditsEvent(context: Context?, productId: String?, virtualCurrencyName: String?, totalValue: Double) {
            if (!AnalyticsHelper.isInitialized) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logSpentCreditsEvent(productId, virtualCurrencyName, totalValue)
        }

        private fun setLanguage() {
            // An empty or missing stored language leaves both the default locale and the resources
            // untouched.
            val language: String? = LocaleManager.getLanguage(appContext)
            if (!TextUtils.isEmpty(language)) {
                // For example, a stored "vi" sets both the JVM default locale and the locale of
                // the Activity's base resources to Vietnamese.
                val locale = Locale(language)

                // here we update locale for date formatters
                Locale.setDefault(locale)
                // here we update locale for app resources
                val config = Configuration()
                config.locale = locale
                appContext!!.baseContext.resources.updateConfiguration(config,
                        appContext!!.baseContext.resources.displayMetrics)
            }
        }

        private fun onLoginSuccess(): Response.Listener<JSONObject> {
            // Returns a shared listener object; no new one is created per request.
            return LoginSuccessListener
        }

        private fun onLoginError(): Response.ErrorListener {
            return LoginErrorListener
        }

        /**
         * Holds the Activity from the latest init call. The dialogs, toasts and
         * startActivityForResult calls in this class all use it, so they appear on that screen.
         */
        var appContext: Activity? = null
            private set
        private var isConnectInternet = true
        private val externalIpAddress: String?
            private get() {
                // Runs inside ExternalIP's background task. It returns the first line of the
                // public address service's reply.
                if (Utils.isNetworkAvailable(appContext)) {
                    try {
                        val url = URL("https://checkip.amazonaws.com")
                        var reader: BufferedReader? = null
                        return try {
                            reader = BufferedReader(InputStreamReader(url.openStream()))
                            reader.readLine()
                        } finally {
                            // Closes the reader whether readLine returned or threw; a failure to
                            // close is only logged.
                            if (reader != null) {
                                try {
                                    reader.close()
                                } catch (e: IOException) {
                                    Log.e(TAG, "IOException " + e.message)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Exception " + e.message)
                    }
                }
                // No network, or any failure, yields an empty string rather than null.
                return ""
            }
    }
}
