/*
 * Builds and sends the SDK's account, billing, configuration and tracking HTTP calls through one
 * shared Volley request queue. A caller gets the singleton and runs init once. init loads the
 * context, preference helper, queue, sandbox flag, API key, base domain and agency ids. Most
 * endpoint methods then format a URL from the current apiDomain and apiKey, build a parameter map
 * with a matching private builder, set a retry policy and enqueue a SplayJsonRequest whose
 * listeners receive the result. getRemoteConfiguration is the one call that first probes the base
 * domain on a background AsyncTask and then, on the main thread, replaces apiDomain, so requests
 * made afterwards use the resolved domain. Requests given a tag can later be withdrawn through
 * cancelRequests.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.valraren.gamesdk.core.SplayJsonRequest
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Holds per-process settings in instance fields that init fills. Every endpoint method reads them
 * at call time, so values changed later by init or by the domain callback apply only to requests
 * built afterwards.
 */
class SplayNetworkHelper {

    /**
     * Initial socket timeout in milliseconds given to DefaultRetryPolicy for most requests;
     * uploadImage and savePurchase pass 30000 instead. With Volley's default of one retry and a
     * backoff multiplier of 1, a request waits 10000 ms, then retries once with 20000 ms.
     */
    private val MY_SOCKET_TIMEOUT_MS: Int = 10000

    private var splayPreferenceHelper: SplayPrefHelper? = null
    private var context: Context? = null

    /**
     * Base URL prefixed to most endpoints. init sets it from the sandbox flag, and the
     * getRemoteConfiguration callback later overwrites it with whichever domain answered.
     */
    private var apiDomain: String? = null
    /**
     * Read from the manifest meta-data key sandbox; in init it chooses both the API key and the
     * base domain.
     */
    private var isSandboxMode: Boolean = false

    /**
     * Sent as api_key in every apiDomain URL; it holds the sandbox key or the regular key passed
     * to init, depending on isSandboxMode.
     */
    private var apiKey: String? = null
    /**
     * Recomputed from Utils.getAgencyId on each init and sent as local_agency_id when non-empty.
     */
    private var clientAgencyId: String? = null
    /**
     * Sent as agency_id when non-empty. init sets it only while it is still null or empty: it
     * prefers the stored preference value and falls back to Utils.getAgencyId, so a second init
     * keeps the first value found.
     */
    private var splayAgencyId: String? = null

    companion object {

        const val maxAttempt = 10

        private val TAG = SplayNetworkHelper::class.java.simpleName

        /**
         * The single instance created lazily by getInstance.
         */
        private var defaultInstance: SplayNetworkHelper? = null
        /**
         * Volley queue shared by all requests; init copies it from VolleyHelper. getInAppProduct
         * and loginGoogle fetch it again if it is still null, while the other methods dereference
         * it with !!, so they need init to have run first.
         */
        var requestQueue: RequestQueue? = null
            protected set

        /**
         * Lazily creates the singleton under a lock on the class object. The outer check skips the
         * lock once the instance exists; the inner check stops two threads that both saw null from
         * each creating one. After the block the value is non-null, although the return type is
         * nullable.
         */
        fun getInstance(): SplayNetworkHelper? {
            if (defaultInstance == null) {
                synchronized(SplayNetworkHelper::class.java) {
                    if (defaultInstance == null) {
                        defaultInstance = SplayNetworkHelper()
                    }
                }
            }
            return defaultInstance
        }
    }

    /**
     * Must run before any endpoint method. It stores the context, preference helper and request
     * queue, then reads the application's manifest meta-data. When that meta-data is absent, the
     * sandbox flag, key, domain and agency ids keep their previous values, which are null on a
     * fresh instance. Returns this, so the call can be chained after getInstance.
     */
    fun init(context: Context?, apiKey: String?, sandboxApiKey: String?): SplayNetworkHelper {
        this.context = context
        this.splayPreferenceHelper = SplayPrefHelper.getInstance(context)
        VolleyHelper.getInstance(context)
        requestQueue = VolleyHelper.requestQueue
        try {
            val appInfo = context!!.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metaData = appInfo.metaData
            if (metaData != null) {
                // Bundle.getBoolean returns false when the key is missing, so an app without the
                // sandbox entry gets the regular key and the non-sandbox domain.
                isSandboxMode = metaData.getBoolean("sandbox")
                if (splayAgencyId.isNullOrEmpty()) {
                    splayAgencyId = splayPreferenceHelper!!.agencyId
                    if (TextUtils.isEmpty(splayAgencyId)) {
                        splayAgencyId = Utils.getAgencyId(context)
                    }
                }
                clientAgencyId = Utils.getAgencyId(context)
                // Example: sandbox true selects sandboxApiKey and the staging host; sandbox false
                // selects apiKey and the primary host.
                if (isSandboxMode) {
                    this.apiKey = sandboxApiKey
                    apiDomain = "https://staging-api.example"
                } else {
                    this.apiKey = apiKey
                    apiDomain = "https://primary-api.example"
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

        return this
    }

    /**
     * Returns the given domain if it answers 200, otherwise the fallback domain if that answers
     * 200, otherwise "". Because it blocks on up to two probes, it must only run off the main
     * thread, as ApiDomainTask does.
     */
    private fun getApiDomain(defaultApiDomain: String?): String? {
        Log.i(TAG, "getApiDomain")
        // Local copy so the fallback host can replace the value that is returned.
        var defaultApiDomain = defaultApiDomain
        // Worked case: the given domain answers 503, so the fallback is probed. If the fallback
        // answers 200, the fallback host is returned; if it also fails, the empty string tells
        // ApiDomainTask to keep the given domain.
        if (!isReachable(context, defaultApiDomain)) {
            defaultApiDomain = "https://fallback-api.example"
            if (!isReachable(context, "https://fallback-api.example")) {
                return ""
            }
        }
        Log.i(TAG, "defaultApiDomain = $defaultApiDomain")
        return defaultApiDomain
    }

    /**
     * Probes a URL with one GET and reports true only for HTTP 200. Any other status, any
     * exception, or no connected active network gives false. The context must be non-null.
     */
    private fun isReachable(context: Context?, defaultApiDomain: String?): Boolean {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        var isReachable = false
        val nwInfo = cm.activeNetworkInfo

        // Skips the probe entirely when the device reports no connected network, so offline checks
        // return false without waiting for timeouts.
        if (nwInfo != null && nwInfo.isConnected) {
            try {
                val url = URL(defaultApiDomain)
                val urlc = url.openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "Android Application")
                // Each probe is bounded by a 3000 ms connect timeout and a 3000 ms read timeout.
                // One probe can therefore block its thread for several seconds, and getApiDomain,
                // which may run two, for longer.
                urlc.connectTimeout = 3000
                urlc.readTimeout = 3000
                urlc.connect()
                // Reading responseCode sends the request and waits for the status line. Any status
                // other than 200, such as 204 or 404, counts as unreachable.
                isReachable = urlc.responseCode == HttpURLConnection.HTTP_OK
                urlc.disconnect()
            } catch (e: IOException) {
                Log.e(TAG, "IOException " + e.message)
            } catch (e: NullPointerException) {
                Log.e(TAG, "NullPointerException " + e.message)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "IllegalStateException " + e.message)
            } catch (e: Exception) {
                Log.e(TAG, "Exception " + e.message)
            }

        }
        return isReachable
    }

    /**
     * Resolves the base domain on a background task before asking the server for the app
     * configuration. The request is built inside the callback, which runs on the main thread after
     * the probes finish, so the listeners fire only after both the probe delay and the network
     * call. The resolved domain is written to apiDomain and used by every apiDomain-based call
     * made after the callback runs.
     */
    fun getRemoteConfiguration(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.i(TAG, "getRemoteConfiguration")
        val adi = object : ApiDomainInterface {
            override fun callback(defaultApiDomain: String?) {
                // Overwrites the shared field, not a local, so this choice persists for later
                // calls. An empty probe result never arrives here, because ApiDomainTask
                // substitutes the starting domain.
                apiDomain = defaultApiDomain

                // Example: with apiDomain H and key K this gives
                // H/appconfig/default.aspx?api_key=K. String.format writes a null field as the
                // text null.
                val endPoint = String.format("%1\$s/appconfig/default.aspx?api_key=%2\$s", apiDomain, apiKey)

                Log.i(TAG, "endpoint = $endPoint")

                val getConfig = SplayJsonRequest(Request.Method.POST, endPoint, remoteConfigurationParams,
                        success, error)
                getConfig.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                // Tells Volley not to store or reuse a cached response for this request.
                getConfig.setShouldCache(false)
                requestQueue!!.add(getConfig)
            }
        }
        // Captures the current apiDomain as the first domain probed and the one kept if every
        // probe fails. execute runs the probes off the main thread, so this method returns before
        // any request is sent.
        ApiDomainTask(adi, apiDomain).execute()
    }

    /**
     * Asks for the in-app product list with the access token and agency_id in the query. Unlike
     * most methods, it re-reads the queue from VolleyHelper when the shared one is null.
     */
    fun getInAppProduct(accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.i(TAG, "getInAppProduct")
        val endPoint = String.format("%1\$s/billingapi/server/get_inapp_product.aspx?api_key=%2\$s&access_token=%3\$s&agency_id=%4\$s",
                apiDomain, apiKey, accessToken, splayAgencyId)

        // the query carries the access token, so only the path is logged
        Log.i(TAG, "endpoint- getInAppProduct = " + endPoint.substringBefore('?'))
        // Reuses the remote-configuration body, so client_version, device_id, device_os,
        // tracking_id and the agency ids are sent here too.
        val getInAppProduct = SplayJsonRequest(Request.Method.POST, endPoint, remoteConfigurationParams,
                success, error)
        getInAppProduct.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        getInAppProduct.setShouldCache(false)
        if (requestQueue == null) requestQueue = VolleyHelper.requestQueue

        requestQueue!!.add(getInAppProduct)

    }

    /**
     * Rebuilt on every read, so each request sees the current agency ids and preference values.
     * device_id is skipped when context is null. tracking_id is read with ?. and may be null,
     * while most other builders require the preference helper with !!.
     */
    private val remoteConfigurationParams: Map<String, String?>
        get() {
            val params = HashMap<String, String?>()
            params["client_version"] = Utils.getAppVersionName(context)
            if (context != null) {
                params["device_id"] = Utils.getDeviceId(context)
            }
            params["device_os"] = "android"
            params["tracking_id"] = splayPreferenceHelper?.googleAdvertising
            if (!TextUtils.isEmpty(splayAgencyId)) {
                Log.i(TAG, "splayAgencyId = $splayAgencyId")
                params["agency_id"] = splayAgencyId
            }
            if (!TextUtils.isEmpty(clientAgencyId))
                params["local_agency_id"] = clientAgencyId
            return params
        }

    /**
     * Sends the device check. Its request has no tag, so cancelRequests cannot target it, and it
     * keeps Volley's default caching setting.
     */
    fun checkDevice(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/check_device?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "checkDevice = $endPoint")

        val checkDevice = SplayJsonRequest(Request.Method.POST, endPoint, checkDeviceParams, success, error)
        checkDevice.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue!!.add(checkDevice)
    }

    /**
     * Device-check body: device_id and tracking_id are always present, the agency ids only when
     * non-empty.
     */
    private val checkDeviceParams: Map<String, String?>
        get() {
            val params = HashMap<String, String?>()
            params["device_id"] = Utils.getDeviceId(context)
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
            if (!TextUtils.isEmpty(splayAgencyId))
                params["agency_id"] = splayAgencyId
            if (!TextUtils.isEmpty(clientAgencyId))
                params["local_agency_id"] = clientAgencyId
            return params
        }

    /**
     * Username login. The tag is stored on the request, so a later cancelRequests with the same
     * tag stops its listeners from being called.
     */
    fun login(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/login?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "endpoint - login$endPoint")
        val login = SplayJsonRequest(Request.Method.POST, endPoint, getLoginParams(username, password), success, error)
        login.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        login.tag = tag
        requestQueue!!.add(login)
    }

    /**
     * Shared by login and guestLogin. Empty or null credentials are left out of the body rather
     * than sent empty; the device, carrier, version and tracking fields are always present.
     */
    private fun getLoginParams(username: String?, password: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(username))
            params["username"] = username
        if (!TextUtils.isEmpty(password))
            params["password"] = password

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)
        if (!TextUtils.isEmpty(splayAgencyId))
            params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Guest login passes two empty strings, so getLoginParams omits both credentials and the body
     * carries only device and agency data; only the endpoint differs from login.
     */
    fun guestLogin(tag: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/fast_login.aspx?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "endpoint - guestLogin$endPoint")
        val guestLogin = SplayJsonRequest(Request.Method.POST, endPoint, getLoginParams("", ""), success, error)
        guestLogin.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        guestLogin.tag = tag
        requestQueue!!.add(guestLogin)
    }

    /**
     * Social login with the profile fields and token collected by the caller. Unlike loginGoogle,
     * it enqueues without first checking the network.
     */
    fun loginFacebook(tag: String?, facebookId: String, email: String, facebookUserName: String, facebookName: String,
                      facebookGender: String, tokenBusiness: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/oauth_facebook.aspx?api_key=%2\$s", apiDomain, apiKey)
        val facebook = SplayJsonRequest(Request.Method.POST, endPoint,
                getLoginFBParams(facebookId, email, facebookUserName, facebookName, facebookGender, tokenBusiness),
                success, error)
        facebook.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        facebook.tag = tag
        requestQueue!!.add(facebook)
    }

    /**
     * Each profile field is sent only when non-empty; tokenBusiness goes out under the key
     * facebookToken.
     */
    private fun getLoginFBParams(facebookId: String?, email: String?,
                                 facebookUserName: String?, facebookName: String?,
                                 facebookGender: String?, tokenBusiness: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(facebookId)) params["facebookId"] = facebookId
        if (!TextUtils.isEmpty(email)) params["email"] = email
        if (!TextUtils.isEmpty(facebookUserName))
            params["facebookUserName"] = facebookUserName
        // facebookName always gets an entry. For example, an empty display name with user name abc
        // sends facebookName=abc; if both are empty, the user-name value, empty or null, is sent.
        if (!TextUtils.isEmpty(facebookName)) {
            params["facebookName"] = facebookName
        } else {
            params["facebookName"] = facebookUserName
        }
        if (!TextUtils.isEmpty(facebookGender))
            params["facebookGender"] = facebookGender
        if (!TextUtils.isEmpty(tokenBusiness)) params["facebookToken"] = tokenBusiness
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Checks Utils.isNetworkAvailable first. When offline, nothing is queued and only a short
     * toast with the network error string is shown, so neither listener is called. Toast.makeText
     * needs a thread with a Looper, in practice the main thread.
     */
    fun loginGoogle(tag: String?, googleId: String, email: String, userName: String,
                    gender: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        if (Utils.isNetworkAvailable(context)) {
            val endPoint = String.format("%1\$s/accountapiv4/server/create_info_google?api_key=%2\$s", apiDomain, apiKey)
            val google = SplayJsonRequest(Request.Method.POST, endPoint,
                    getLoginGGParams(googleId, email, userName, gender),
                    success, error)
            google.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            google.tag = tag
            // Re-reads the queue from VolleyHelper when the shared one has not been set.
            if (requestQueue == null) requestQueue = VolleyHelper.requestQueue
            requestQueue!!.add(google)
        } else {
            Toast.makeText(context!!, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The email and display name go out as googleEmail and googleName, each only when non-empty.
     */
    private fun getLoginGGParams(googleId: String?, email: String?, userName: String?, gender: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(googleId))
            params["googleId"] = googleId
        if (!TextUtils.isEmpty(email))
            params["googleEmail"] = email
        if (!TextUtils.isEmpty(userName))
            params["googleName"] = userName

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)
        if (!TextUtils.isEmpty(splayAgencyId))
            params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Creates an account from a username and password. Unlike login, both credentials are always
     * sent, even when empty.
     */
    fun registerByUsername(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/register?api_key=%2\$s", apiDomain, apiKey)
        val register = SplayJsonRequest(Request.Method.POST, endPoint, getRegisterParams(username, password), success, error)
        register.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        register.tag = tag
        requestQueue!!.add(register)
    }

    /**
     * Has no carrier or client_version fields, unlike the login builders.
     */
    private fun getRegisterParams(username: String, password: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["username"] = username
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        if (!TextUtils.isEmpty(splayAgencyId))
            params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Starts mobile-number registration; the username argument is the phone number and is sent
     * under the key mobile. Like loginGoogle, it only shows a toast when offline and calls no
     * listener.
     */
    fun registerByMobile(tag: String?, username: String, password: String,
                         success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        if (Utils.isNetworkAvailable(context)) {
            val endPoint = String.format("%1\$s/accountapiv4/server/register_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
            val mobile = SplayJsonRequest(Request.Method.POST, endPoint,
                    getRegisterMobileParams(username, password), success, error)
            mobile.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            mobile.tag = tag
            requestQueue!!.add(mobile)
        } else {
            Toast.makeText(context!!, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getRegisterMobileParams(mobile: String, password: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["mobile"] = mobile
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Completes mobile registration by sending the number, the password and the one-time code as
     * otp to the activation endpoint.
     */
    fun activeMobileRegister(tag: String?, username: String, password: String, countryCode: String?,
                             otp: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/register_mobile_active.aspx?api_key=%2\$s", apiDomain, apiKey)
        val active = SplayJsonRequest(Request.Method.POST, endPoint,
                getActiveMobileRegisterParams(username, password, countryCode, otp), success, error)
        active.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        active.tag = tag
        requestQueue!!.add(active)
    }

    private fun getActiveMobileRegisterParams(mobile: String, password: String,
                                              countryCode: String?, otp: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["mobile"] = mobile
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["otp"] = otp
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Logs the user out on the server. The request has no tag, so cancelRequests cannot withdraw
     * it.
     */
    fun logout(userId: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/logout?api_key=%2\$s", apiDomain, apiKey)
        val logout = SplayJsonRequest(Request.Method.POST, endPoint, getLogoutParams(userId), success, error)
        logout.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue!!.add(logout)
    }

    /**
     * user_id is put in unconditionally, so a null userId gives a null entry rather than a missing
     * key.
     */
    fun getLogoutParams(userId: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["user_id"] = userId
        params["device_id"] = Utils.getDeviceId(context)
        if (!TextUtils.isEmpty(splayAgencyId))
            params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Fetches the profile for the access token given in the query; the body carries only agency
     * and tracking data.
     */
    fun getUserInfo(tag: String?, accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/get_user_info.aspx?access_token=%2\$s&api_key=%3\$s", apiDomain, accessToken, apiKey)
        val userInfo = SplayJsonRequest(Request.Method.POST, endPoint, userInfoParams, success, error)
        userInfo.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        userInfo.tag = tag
        requestQueue!!.add(userInfo)
    }

    private val userInfoParams: Map<String, String?>
        get() {
            val params = HashMap<String, String?>()
            if (!TextUtils.isEmpty(splayAgencyId))
                params["agency_id"] = splayAgencyId
            if (!TextUtils.isEmpty(clientAgencyId))
                params["local_agency_id"] = clientAgencyId
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
            return params
        }

    /**
     * Adds a username, password and email to an existing account through the profile-update
     * endpoint.
     */
    fun bindAccount(tag: String?, userId: String, userName: String, password: String,
                    email: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/update_profile.aspx?api_key=%2\$s", apiDomain, apiKey)
        Log.i(TAG, "endpoint = $endPoint")
        val update = SplayJsonRequest(Request.Method.POST, endPoint,
                getUpdateQuickLoginParams(userId, userName, password, email), success, error)
        update.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        update.tag = tag
        requestQueue!!.add(update)
    }

    /**
     * Every caller-supplied field is optional: empty ones are left out, so the server receives
     * only the values being set.
     */
    private fun getUpdateQuickLoginParams(userid: String?, username: String?,
                                          password: String?, email: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(userid)) params["user_id"] = userid
        if (!TextUtils.isEmpty(username)) params["username"] = username
        if (!TextUtils.isEmpty(password)) params["password"] = password
        if (!TextUtils.isEmpty(email)) params["email"] = email
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Reports a completed store purchase. When offline it shows the network toast and nothing is
     * queued, so the purchase data goes only as far as this call.
     */
    fun logInAppPurchase(tag: String?, accessToken: String?, partnerInfo: String, amount: String,
                         transactionId: String, description: String, verificationInfo: String,
                         success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        if (Utils.isNetworkAvailable(context)) {
            val endPoint = String.format("%1\$s/billingapiv4/server/from_inapp.aspx?access_token=%2\$s&api_key=%3\$s", apiDomain, accessToken, apiKey)
            val inAppPurchase = SplayJsonRequest(Request.Method.POST, endPoint,
                    getlogInAppPurchaseParams(amount, partnerInfo, transactionId, description, verificationInfo),
                    success, error)
            inAppPurchase.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            inAppPurchase.tag = tag
            requestQueue!!.add(inAppPurchase)
        } else {
            Toast.makeText(context!!, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * All purchase fields are sent even when empty or null, unlike the optional fields of the
     * account builders; device_os, device_id and the tracking fields are added alongside them.
     */
    private fun getlogInAppPurchaseParams(amount: String?, partnerInfo: String?,
                                          transactionId: String?, description: String?,
                                          verificationInfo: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["amount"] = amount
        params["transaction_id"] = transactionId
        params["description"] = description
        params["device_os"] = "android"
        params["verification_info"] = verificationInfo
        params["device_id"] = Utils.getDeviceId(context)
        params["partner_info"] = partnerInfo
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Builds the avatar URL from a numeric user id, splitting the path by millions and by
     * thousands. Example: 123456789 gives the path 123/123456/123456789/ followed by
     * 123456789.png.200.200.cache. A null or non-numeric id makes BigInteger throw, and the empty
     * catch then returns the empty string.
     */
    fun getAvatarLink(userId: String?): String {
        var avatarLink = ""
        var userIdNumber: BigInteger
        try {
            userIdNumber = BigInteger(userId)
            avatarLink = "http://avatars-host.example/avatar/account/"
            avatarLink = "http://avatars-host.example/avatar/account/" +
                    (userIdNumber.divide(BigInteger("1000000")).toString() + "/" +
                            userIdNumber.divide(BigInteger("1000")) + "/" + userIdNumber + "/")
            avatarLink = avatarLink + userIdNumber + ".png.200.200.cache"
        } catch (e: Exception) {
        }

        return avatarLink
    }

    /**
     * Looks up an account by username; the username is dropped from the body when empty.
     */
    fun checkUserInfo(tag: String?, username: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/get_user_info_by_name.aspx?api_key=%2\$s", apiDomain, apiKey)
        val info = SplayJsonRequest(Request.Method.POST, endPoint, getCheckInfoParams(username), success, error)
        info.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        info.tag = tag
        requestQueue!!.add(info)
    }

    private fun getCheckInfoParams(username: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(username)) params["username"] = username
        if (!TextUtils.isEmpty(splayAgencyId))
            params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * First stage of the forgot-by-mobile flow: sends step 1 with the username and the digits
     * under hidemobile.
     */
    fun checkLastDigitsMobile(tag: String?, username: String, lastDigit: String,
                              success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
        val digitsMobile = SplayJsonRequest(Request.Method.POST, endPoint,
                getCheckLastDigitsMobileParams(username, lastDigit), success, error)
        digitsMobile.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        digitsMobile.tag = tag
        requestQueue!!.add(digitsMobile)
    }

    private fun getCheckLastDigitsMobileParams(username: String, lastDigit: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["username"] = username
        params["step"] = "1"
        params["hidemobile"] = lastDigit
        if (!TextUtils.isEmpty(splayAgencyId))
            params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Asks the email-reset endpoint for the username; only agency and tracking fields go along
     * with it.
     */
    fun resetPassByEmail(tag: String?, username: String,
                         success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/forgot_by_email.aspx?api_key=%2\$s", apiDomain, apiKey)
        val resetPassByEmail = SplayJsonRequest(Request.Method.POST, endPoint, getResetPassByEmailParams(username), success, error)
        resetPassByEmail.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        resetPassByEmail.tag = tag
        requestQueue!!.add(resetPassByEmail)
    }

    private fun getResetPassByEmailParams(username: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["username"] = username
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Second stage on the same endpoint: step 2, adding otp to the username and digits.
     */
    fun checkOTPInResetPass(tag: String?, username: String, otp: String, lastDigits: String,
                            success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
        val otpInReset = SplayJsonRequest(Request.Method.POST, endPoint,
                getCheckOTPInResetPassParams(username, otp, lastDigits), success, error)
        otpInReset.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        otpInReset.tag = tag
        requestQueue!!.add(otpInReset)
    }

    private fun getCheckOTPInResetPassParams(username: String, otp: String, lastDigits: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["username"] = username
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Third stage on the same endpoint: step 3, adding new_password through the four-argument
     * overload of getCheckOTPInResetPassParams.
     */
    fun resetPassByMobile(tag: String?, username: String, otp: String, lastDigits: String, newPassword: String,
                          success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {

        val endPoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", apiDomain, apiKey)
        val resetPassByMobile = SplayJsonRequest(Request.Method.POST, endPoint,
                getCheckOTPInResetPassParams(username, otp, lastDigits, newPassword), success, error)
        resetPassByMobile.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        resetPassByMobile.tag = tag
        requestQueue!!.add(resetPassByMobile)
    }

    /**
     * Overload chosen by argument count: the three-argument form gives step 2, and this
     * four-argument form gives step 3 with new_password.
     */
    private fun getCheckOTPInResetPassParams(username: String, otp: String,
                                             lastDigits: String, newPassword: String): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["username"] = username
        params["step"] = "3"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        params["new_password"] = newPassword
        if (!TextUtils.isEmpty(splayAgencyId))
            params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId))
            params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Changes the passport fields for the user identified by the access token in the query.
     */
    fun updatePassport(tag: String?, accessToken: String?, passport: String,
                       oldPassport: String, email: String, mobile: String,
                       success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {

        val endPoint = String.format("%1\$s/accountapiv4/server/change_passport.aspx?access_token=%2\$s&api_key=%3\$s", apiDomain, accessToken, apiKey)
        val updatePassport = SplayJsonRequest(Request.Method.POST, endPoint,
                getUpdatePassportParams(passport, oldPassport, email, mobile), success, error)
        updatePassport.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        updatePassport.tag = tag
        requestQueue!!.add(updatePassport)
    }

    /**
     * Passport, old passport, email and mobile are each sent only when non-empty.
     */
    private fun getUpdatePassportParams(passport: String?, oldPassport: String?,
                                        email: String?, mobile: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(passport)) params["passport"] = passport
        if (!TextUtils.isEmpty(oldPassport)) params["old_passport"] = oldPassport
        if (!TextUtils.isEmpty(email)) params["email"] = email
        if (!TextUtils.isEmpty(mobile)) params["mobile"] = mobile
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Uploads a base64 image with a 30000 ms initial timeout instead of MY_SOCKET_TIMEOUT_MS,
     * since the body holds the whole encoded image. The request has no tag, and when offline only
     * a toast is shown.
     */
    fun uploadImage(accessToken: String?, image: String?,
                    success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        if (Utils.isNetworkAvailable(context)) {
            val endPoint = String.format("%1\$s/accountapiv4/server/upload_image.aspx?api_key=%2\$s&access_token=%3\$s", apiDomain, apiKey, accessToken)
            val upload = SplayJsonRequest(Request.Method.POST, endPoint,
                    getUploadImageParams(image, accessToken), success, error)
            upload.retryPolicy = DefaultRetryPolicy(30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            requestQueue!!.add(upload)
        } else {
            Toast.makeText(context!!, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * api_key and access_token appear both in the query and in this body; no device or agency
     * fields are added.
     */
    private fun getUploadImageParams(stringBase64: String?, token: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["api_key"] = apiKey
        params["access_token"] = token
        params["ibase64"] = stringBase64
        return params
    }

    /**
     * Reads web-purchase data from the fixed tracker host with a GET and an empty parameter map.
     * It does not use apiDomain, so domain resolution does not affect it.
     */
    fun getWebPurchase(tag: String?, accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("https://tracker-host.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s", apiKey, accessToken)
        // the query carries the access token, so only the path is logged
        Log.i(TAG, "endpoint - getWebPurchase " + endPoint.substringBefore('?'))
        val webPurchase = SplayJsonRequest(Request.Method.GET, endPoint, HashMap<String, String?>(), success, error)
        webPurchase.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        webPurchase.tag = tag
        requestQueue!!.add(webPurchase)
    }

    /**
     * Posts the last transaction id to the same tracker path as getWebPurchase. The key, token and
     * transaction id go in both the query and the body, and the initial timeout is 30000 ms.
     */
    fun savePurchase(tag: String?, accessToken: String?, transactionId: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endPoint = String.format("https://tracker-host.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s&lastTransactionId=%3\$s", apiKey, accessToken, transactionId)
        // the query carries the access token, so only the path is logged
        Log.i(TAG, "endpoint - savePurchase " + endPoint.substringBefore('?'))
        val savePurchase = SplayJsonRequest(Request.Method.POST, endPoint,
                getSavePurchaseParams(accessToken, transactionId), success, error)
        savePurchase.retryPolicy = DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        savePurchase.tag = tag
        requestQueue!!.add(savePurchase)
    }

    private fun getSavePurchaseParams(accessToken: String?, transactionId: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["api_key"] = apiKey
        params["transaction_id"] = transactionId
        params["access_token"] = accessToken
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        if (!TextUtils.isEmpty(clientAgencyId)) params["local_agency_id"] = clientAgencyId
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Posts a tracking event to the fixed tracker log URL, using the SplayJsonRequest overload
     * that also takes apiKey. The same URL is sent again as orignalUrl in the body, and the
     * request has no tag.
     */
    fun sendDataToVTCServer(eventName: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?, isFirstLogin: Boolean) {
        val results = SplayJsonRequest(Request.Method.POST,
                "https://tracker-host.example/ads/v1/log",
                getDataToVTCServerParams("https://tracker-host.example/ads/v1/log", eventName, isFirstLogin),
                apiKey,
                success, error)
        results.retryPolicy = DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        results.body
        requestQueue!!.add(results)
    }

    /**
     * Map values are Any? so that wifi can be a Boolean. When isFirstLogin is true, the account id
     * and name are left out. Unlike the other builders, it adds agency_id but never
     * local_agency_id.
     */
    private fun getDataToVTCServerParams(url: String, eventName: String, isFirstLogin: Boolean): Map<String, Any?> {
        val params = HashMap<String, Any?>()
        params["clientIp"] = splayPreferenceHelper!!.clientIp
        params["platform"] = "android"
        params["wifi"] = isWifiConnected
        params["operatorName"] = Utils.getOperatorName(context)
        params["carrier"] = Utils.getCarrier(context)
        params["orignalUrl"] = url
        params["deviceType"] = Build.MODEL
        params["osVersion"] = Build.VERSION.RELEASE
        // System.getProperty returns null when http.agent is unset, which leaves a null entry.
        params["userAgent"] = System.getProperty("http.agent")
        params["httpReferrer"] = ""
        params["advertisingId"] = splayPreferenceHelper!!.googleAdvertising
        if (!isFirstLogin) {
            params["accountId"] = splayPreferenceHelper!!.userId
            params["accountName"] = splayPreferenceHelper!!.userName
        }
        if (!TextUtils.isEmpty(splayAgencyId)) params["agency_id"] = splayAgencyId
        params["deepLink"] = ""
        params["eventName"] = eventName
        params["appflyersId"] = splayPreferenceHelper!!.appsFlyerId
        params["packageName"] = splayPreferenceHelper!!.packageName
        return params
    }

    /**
     * True only when an active network exists and its type is TYPE_WIFI; no network or a mobile
     * connection gives false. Needs a non-null context.
     */
    private val isWifiConnected: Boolean
        get() {
            val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val nwInfo = cm.activeNetworkInfo
            return nwInfo != null && nwInfo.type == ConnectivityManager.TYPE_WIFI
        }

    /**
     * Cancels every queued or running request whose tag equals the given one, and does nothing
     * before the queue is set. Volley rejects a null tag with IllegalArgumentException. Only the
     * methods that take a tag parameter set one on their request.
     */
    fun cancelRequests(tag: Any?) {
        if (requestQueue != null) {
            requestQueue!!.cancelAll(tag)
        }
    }

    /**
     * Single-method callback through which ApiDomainTask hands the chosen domain back on the main
     * thread.
     */
    private interface ApiDomainInterface {
        fun callback(defaultApiDomain: String?)
    }

    /**
     * Declared inner so that doInBackground can call the outer getApiDomain and, through it, the
     * outer context. defaultDomain is both the first domain probed and the one used when every
     * probe fails.
     */
    private inner class ApiDomainTask(private val listener: ApiDomainInterface, private val defaultDomain: String?) : AsyncTask<Void, Void, String>() {

        override fun onPostExecute(result: String?) {
            Log.i(TAG, "result = $result")
            // An empty result means neither the given domain nor the fallback answered 200. The
            // request then goes to the given domain all the same, so its error listener reports
            // the failure.
            if (!TextUtils.isEmpty(result)) {
                Log.i(TAG, "request callback ")
                listener.callback(result)
            } else {
                listener.callback(defaultDomain)
            }
        }

        /**
         * Runs on AsyncTask's worker thread, where the blocking probes can run; its return value
         * is delivered to onPostExecute on the main thread.
         */
        protected override fun doInBackground(vararg urls: Void): String? {
            return getApiDomain(defaultDomain)
        }
    }
}
