/*
 * Receives push token refreshes as a Firebase messaging service, logs each new token, and passes
 * it to AppsFlyer.
 */
package com.valraren.gamesdk.utils

import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService

// Extend FirebaseMessagingService
class MyNewFirebaseManager : FirebaseMessagingService() {

    companion object {
        private val TAG = MyNewFirebaseManager::class.java.simpleName
    }

    // Hands the refreshed FCM token to AppsFlyer for uninstall tracking
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i("sdkdebug", "MyNewFirebaseManager")
        Log.i(TAG, "onNewToken = $token")

        // The application context is passed rather than the service itself, so AppsFlyer does not
        // hold the short-lived service.
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }
}
