/*
 * Sends game and account events to Firebase Analytics, the Facebook app-events logger and
 * AppsFlyer, and to each service's own event names and parameter keys. prepareAnalytics must run
 * first: it stores the application context and fills the nullable SDK handles that every log
 * method reads. Only sendEvent and sendEventInstallFromGG check canSend() first; every other
 * method dereferences the handles with !!, so calling it before setup throws a
 * NullPointerException. Several events are built through Utils.getBundleAppsFlyer, which also
 * needs the hubjs tracker. That tracker only exists when the application class is a
 * HubjsApplication.
 */
package com.valraren.gamesdk.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.FacebookSdk.getApplicationContext
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.LogUtils.LOGD
import com.valraren.gamesdk.utils.Utils
import org.hubjs.sdk.Tracker
import org.hubjs.sdk.extra.HubjsApplication
import org.json.JSONException
import org.json.JSONObject

/**
 * This class provides convenient functions for sending event to analytics
 */

object AnalyticsHelper {
    /**
     * Content type for screen views, so that Firebase can tell them apart from the category
     * strings passed to sendEvent.
     */
    private val FA_CONTENT_TYPE_SCREENVIEW = "screen"
    /**
     * Holds the application context taken in prepareAnalytics, not the caller's context, so the
     * stored value is not an activity. Its being non-null is what isInitialized and canSend test.
     */
    @SuppressLint("StaticFieldLeak")
    private var sAppContext: Context? = null
    /**
     * These handles stay null until initializeAnalyticsTracker assigns them, in this order. A
     * failure partway leaves the later ones null.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var fbLogger: AppEventsLogger? = null
    /**
     * Read only as tracker!! when building bundles with Utils.getBundleAppsFlyer.
     */
    private var tracker: Tracker? = null
    private var splayPreferenceHelper: SplayPrefHelper? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null

    private val TAG = AnalyticsHelper::class.java.simpleName

    /**
     * The same event-name strings are sent to both AppsFlyer and Firebase, so the two services
     * report matching names.
     */
    private val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
    private val VTC_COMPLETE_REGISTRATION = "vtc_complete_registration"
    private val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"
    private val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
    private val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"
    private val VTC_COMPLETE_REGISTRATION_NEW = "vtc_complete_registration_new"
    private val VTC_COMPLETE_REGISTRATION_OLD = "vtc_complete_registration_old"
    /**
     * Screen View / Page View
     * @param activity
     * @param screenName
     */
    fun sendScreenView(activity: Activity?, screenName: String) {
        // There is no canSend guard here. A null activity, or a call made before setup, throws at
        // the !! below.
        LOGD(TAG, "Screen View recorded: " + screenName)
        val bundle = Bundle()
        bundle.putString(
                FirebaseAnalytics.Param.ITEM_ID, screenName)
        bundle.putString(
                FirebaseAnalytics.Param.CONTENT_TYPE, FA_CONTENT_TYPE_SCREENVIEW)
        mFirebaseAnalytics!!.setCurrentScreen(activity!!, screenName, null /* class override */)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, screenName)
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundleFB)
    }

    /**
     * Send an event to Firebase Analytics and Facebook.

     * @param category category
     * *
     * @param action   action
     * *
     * @param label    label
     * *
     * @param value    value
     */
    @JvmOverloads
    fun sendEvent(category: String, action: String, label: String, value: Long = 0) {
        // The value is only logged. Neither bundle carries it, so sendEvent("menu", "tap", "play")
        // and the same call with a value of 5 send identical data.
        LOGD(TAG, "Event recorded:\n\tCategory: " + category
                + "\tAction: " + action
                + "\tLabel: " + label
                + "\tValue: " + value)
        // Checks only the context and Firebase. fbLogger is still dereferenced with !! below.
        if (canSend()) {
            val bundle = Bundle()
            bundle.putString(
                    FirebaseAnalytics.Param.ITEM_ID, label)
            bundle.putString(
                    FirebaseAnalytics.Param.ITEM_NAME, action)
            bundle.putString(
                    FirebaseAnalytics.Param.CONTENT_TYPE, category)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

            val bundleFB = Bundle()
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, label)
            bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category)
            fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, bundleFB);

        }
    }

    /**
     * Send an event to AppsFlyer.
     * @param category event name
     * *
     * @param action   event values
     */
    fun sendEventInstallFromGG(category: String, action: Map<String, Any>) {
        if (canSend()){
            Log.i(TAG, "sendEventInstallFromGG")
            // The context comes from the Facebook SDK rather than sAppContext. The action map is
            // passed on as the AppsFlyer event values.
            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), category, action);
        }
    }

    private fun canSend(): Boolean {
        // Does not check fbLogger, mAppsFlyerLib or tracker.
        return  sAppContext != null && mFirebaseAnalytics != null
    }

    /**
     * Pass an Application or Service context to this function to set up
     * the analytics trackers.

     * @param context Pass an Application or Service context here.
     */
    fun prepareAnalytics(context: Context?) {
        // A null context throws here before anything is assigned. Taking applicationContext keeps
        // the stored context independent of the caller's lifecycle.
        sAppContext = context!!.applicationContext
        initializeAnalyticsTracker()
    }

    /**
     * Holds the object's monitor, so concurrent setups run one at a time. Calling prepareAnalytics
     * again reassigns every handle.
     */
    @Synchronized private fun initializeAnalyticsTracker() {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(sAppContext!!)
            fbLogger = AppEventsLogger.newLogger(sAppContext)
            mAppsFlyerLib = AppsFlyerLib.getInstance()

            // If the application class is not a HubjsApplication, the cast throws. The catch below
            // then leaves tracker and splayPreferenceHelper null, while Firebase, Facebook and
            // AppsFlyer are already set.
            tracker = (sAppContext!!.applicationContext as HubjsApplication).tracker
            splayPreferenceHelper = SplayPrefHelper.getInstance(sAppContext)
        } catch (e: Exception) {
            // Failures are logged and swallowed, so the app keeps running. Later !! dereferences
            // of the missing handles throw instead.
            Log.e(TAG, "initializeAnalyticsTracker#Exception : " + e.message)
        }

    }

    /**
     * True as soon as the context is stored, even if initializeAnalyticsTracker failed after that
     * point.
     */
    val isInitialized: Boolean
        get() = sAppContext != null

    private fun setAnalyticsEnabled(enabled: Boolean) {
        LOGD(TAG, "Setting Analytics enabled: $enabled")
        // The safe call makes this a no-op before setup, unlike the !! used elsewhere.
        mFirebaseAnalytics?.setAnalyticsCollectionEnabled(enabled)
    }

    fun logStartUpdateResourceEvent(userId: String?, success: Boolean) {
        val bundleFB = Bundle()
        // Success is encoded as 1 or 0 for both services. Facebook receives it as an Int and
        // Firebase as a Long under the key "value".
        bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_update_resource_start", bundleFB)

        val bundle = Bundle()
        bundle.putString("character", userId)
        bundle.putLong("value", if (success) 1 else 0)
        mFirebaseAnalytics!!.logEvent("update_resource_start", bundle)
    }

    fun logCompletedUpdateResourceEvent(userId: String?, success: Boolean) {
        val bundleFB = Bundle()
        bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_update_resource_completed", bundleFB)

        val bundle = Bundle()
        bundle.putString("character", userId)
        // The completion event sends the same flag under "success", while the start event uses
        // "value".
        bundle.putLong("success", if (success) 1 else 0)
        mFirebaseAnalytics!!.logEvent("update_resource_complete", bundle)
    }

    fun setUserProperties(registrationMethod: String?, userId: String?) {

        // The static Facebook calls work without fbLogger, but the Firebase call below still needs
        // setup.
        AppEventsLogger.setUserID(userId)
        val bundleFB = Bundle()
        bundleFB.putString("registration_source", registrationMethod)
        AppEventsLogger.updateUserProperties(bundleFB, null)

        mFirebaseAnalytics!!.setUserProperty("registration_source", registrationMethod)
    }

    fun logCompletedRegistrationEvent(registrationMethod: String, value: Int) {
        val eventValue = HashMap<String, Any>()
        eventValue.put("af_registration_method", registrationMethod)
        // The same eventValue map is reused for all three AppsFlyer events in this method.
        mAppsFlyerLib!!.logEvent(getApplicationContext(), "af_complete_registration", eventValue);

        // Each Firebase event's bundle is built by Utils.getBundleAppsFlyer from the same name and
        // needs a non-null tracker.
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, Utils.getBundleAppsFlyer(sAppContext, FirebaseAnalytics.Event.SIGN_UP, tracker!!, ""))

        mAppsFlyerLib!!.logEvent(getApplicationContext(), VTC_COMPLETE_REGISTRATION, eventValue);

        mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION, Utils.getBundleAppsFlyer(sAppContext, VTC_COMPLETE_REGISTRATION, tracker!!, ""))

        // Only a value of exactly 1 counts as new. For example, value 1 sends
        // af_complete_registration, vtc_complete_registration and vtc_complete_registration_new to
        // AppsFlyer. Values 0 or 2 send the _old event instead. Firebase receives SIGN_UP plus the
        // matching two vtc events.
        if (value == 1) {
            mAppsFlyerLib!!.logEvent(getApplicationContext(), VTC_COMPLETE_REGISTRATION_NEW, eventValue);
            // Neu la dang ki moi
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, Utils.getBundleAppsFlyer(sAppContext, VTC_COMPLETE_REGISTRATION_NEW, tracker!!, ""))
        } else {
            // Neu la dang ki cu
            mAppsFlyerLib!!.logEvent(getApplicationContext(), VTC_COMPLETE_REGISTRATION_OLD, eventValue);
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, Utils.getBundleAppsFlyer(sAppContext, VTC_COMPLETE_REGISTRATION_OLD, tracker!!, ""))
        }

    }

    fun logLoginEvent(loginMethod: String?) {
        val bundleFB = Bundle()
        bundleFB.putString("method", loginMethod)
        fbLogger!!.logEvent("fb_login", bundleFB)

        val bundle = Bundle()
        bundle.putString("method", loginMethod)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }

    fun logCompleteFirstLevelEvent(userId: String?, success: Boolean) {

        // Logs Firebase's TUTORIAL_BEGIN using SplayGameSDK.appContext, while the next line uses
        // sAppContext. Both need a non-null tracker.
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, Utils.getBundleAppsFlyer(SplayGameSDK.appContext, FirebaseAnalytics.Event.TUTORIAL_BEGIN, tracker!!, ""))

        mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, Utils.getBundleAppsFlyer(sAppContext, VTC_COMPLETE_FIRST_LEVEL, tracker!!, ""))

        // The map allows null values, so a null userId is passed to AppsFlyer as is.
        val eventValue = HashMap<String, Any?>()
        eventValue.put("af_content_id", userId);
        eventValue.put("af_success", if (success) 1 else 0)
        mAppsFlyerLib!!.logEvent(getApplicationContext(), VTC_COMPLETE_FIRST_LEVEL, eventValue);
    }

    /**
     * userId is non-null here, which matches the non-null HashMap<String, Any> below.
     */
    fun logCompleteFirstUpdateEvent(userId: String, success: Boolean) {

        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        fbLogger!!.logEvent(VTC_COMPLETE_FIRST_UPDATE, bundleFB)

        val bundle = Bundle()
        bundle.putString("character", userId)
        bundle.putLong("success", if (success) 1 else 0)
        mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_UPDATE, bundle)

        // Af
        val eventValue = HashMap<String, Any>()
        eventValue.put("af_content_id", userId);
        eventValue.put("af_success", if (success) 1 else 0);
        // The same map is sent twice, under AppsFlyer's af_update name and under the vtc constant.
        mAppsFlyerLib!!.logEvent(getApplicationContext(), "af_update", eventValue);

        mAppsFlyerLib!!.logEvent(getApplicationContext(), VTC_COMPLETE_FIRST_UPDATE, eventValue);

    }

    /**
     * Goes only to Facebook and Firebase. AppsFlyer receives no tutorial-start event.
     */
    fun logStartTutorialEvent(userId: String?, success: Boolean) {
        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, userId)
        bundleFB.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_tutorial_start", bundleFB)

        val bundle = Bundle()
        bundle.putString("character", userId)
        bundle.putLong("success", if (success) 1 else 0)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle)
    }

    fun logCompletedTutorialEvent(userId: String?, success: Boolean) {
        val bundleFB = Bundle()

        // VTC
        mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_TUTORIAL, Utils.getBundleAppsFlyer(sAppContext, VTC_COMPLETE_TUTORIAL, tracker!!, ""))

        // AF
        val eventValue = HashMap<String, Any?>()
        eventValue.put("af_content_id", userId);
        eventValue.put("af_success", if (success) 1 else 0);
        mAppsFlyerLib!!.logEvent(getApplicationContext(), "af_tutorial_completion", eventValue);
        mAppsFlyerLib!!.logEvent(getApplicationContext(), VTC_COMPLETE_TUTORIAL, eventValue);
    }

    fun logCompletedOverTutorialEvent(userId: String?, success: Boolean) {

        // VTC
        mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, Utils.getBundleAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_OVER_TUTORIAL, tracker!!, ""))

        // AF
        val eventValue = HashMap<String, Any?>()
        eventValue.put("af_content_id", userId);
        eventValue.put("af_success", if (success) 1 else 0);
        mAppsFlyerLib!!.logEvent(getApplicationContext(), VTC_COMPLETE_OVER_TUTORIAL, eventValue);
    }

    fun logInitiatedCheckoutEvent(productId: String?, paymentType: String?) {
        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, paymentType)
        // The currency is fixed to VND for both services, whatever payment type is passed.
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "VND")
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundleFB)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "VND")
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle)
    }

    /**
     * A null eventName throws at logEvent. The amount goes into the bundle as a String, exactly as
     * passed in.
     */
    fun logPurchaseEvent(eventName: String?, productId: String?, paymentType: String?, purchaseAmount: String?, currency: String?) {
        // Only Firebase receives this event. The caller picks the event name, so one bundle shape
        // serves any purchase event.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        bundle.putString(FirebaseAnalytics.Param.VALUE, purchaseAmount)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        mFirebaseAnalytics!!.logEvent(eventName!!, bundle)
    }

    fun logAchievedLevelEvent(level: Long, userId: String?) {
        val bundleFB = Bundle()
        // Facebook receives the level as a String, while Firebase receives it as a Long plus a
        // derived name. Level 5 gives "5", 5L and "level_5".
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_LEVEL, "" + level)
        bundleFB.putString("character", userId)
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, bundleFB)

        val bundle = Bundle()
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level)
        bundle.putString("level_name", "level_$level")
        bundle.putString("character", userId)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle)
    }

    fun logSpentCreditsEvent(itemId: String?, virtualCurrencyName: String?, totalValue: Double) {
        val bundleFB = Bundle()
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId)
        bundleFB.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, virtualCurrencyName)
        // Facebook takes totalValue as the event's value-to-sum argument, not as a bundle entry.
        // Firebase receives it as a Double under VALUE.
        fbLogger!!.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, totalValue, bundleFB)

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, virtualCurrencyName)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, totalValue)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)
    }

    /**
     * Builds a Volley success listener that expects a JSON body with an int "code" and string
     * "message" and "data".
     */
    private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            try {
                // A missing or mistyped key throws a JSONException, which is caught and logged. A
                // null response throws at !!, which this catch does not handle.
                val code = response!!.getInt("code")
                val message = response.getString("message")
                val data = response.getString("data")
                Log.i(TAG, "code = " + code)
                Log.i(TAG, "message = " + message)
                Log.i(TAG, "data = " + data)
                Log.i(TAG, "onResponse")
            } catch (e: JSONException) {
                Log.e(TAG, "JSONException " + e.message)
            }

        }
    }

    private fun onSendDataToVTCError(): Response.ErrorListener {
        // Logs only that an error arrived. The VolleyError's details are not read.
        return Response.ErrorListener { error ->
            Log.i(TAG, "onErrorResponse")
        }
    }

}
