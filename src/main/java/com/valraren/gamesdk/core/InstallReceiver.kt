/*
 * Handles install broadcasts along two separate paths that share one SplayPrefHelper. The first
 * opens an InstallReferrerClient connection. Its asynchronous callback, on OK, stores the referrer
 * URL and sends an analytics event with the click and install-begin timestamps. The second runs
 * synchronously, but only for the legacy INSTALL_REFERRER action. It URL-decodes the "referrer"
 * extra, logs it as an event, parses its key=value pairs, and saves an agency id and the decoded
 * referrer.
 */
package com.valraren.gamesdk.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Utils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

class InstallReceiver : BroadcastReceiver() {
    private val gaId =  ""
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive")
        // The instance is force-unwrapped outside the try block, so a null here throws and is not
        // caught below.
        val splayPrefHelper: SplayPrefHelper =
            SplayPrefHelper.getInstance(context)!!
        try {
            // A broadcast without extras returns before either path starts, so no referrer
            // connection is opened.
            if (intent.extras == null) return
            val referrerClient = InstallReferrerClient.newBuilder(context.applicationContext).build()
            // startConnection returns at once and the listener is called later, so the code after
            // this call never waits for the OK branch.
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established.
                            Log.i(TAG, "Connection established.")
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl = response.installReferrer
                            // Only this path writes referrerUrl; the legacy path writes the
                            // separate referrer preference.
                            splayPrefHelper.referrerUrl = referrerUrl
                            val referrerClickTime = response.referrerClickTimestampSeconds
                            val appInstallTime = response.installBeginTimestampSeconds
                            val params: MutableMap<String, Any> = HashMap()
                            params["referrerUrl"] = referrerUrl
                            params["referrerClickTime"] = referrerClickTime
                            params["appInstallTime"] = appInstallTime
                            AnalyticsHelper.sendEventInstallFromGG(
                                "install_from_GG", params)
                            Log.i(TAG, "endConnection")
                            referrerClient.endConnection()
                        }
                        // Response codes not matched by any branch fall through without logging or
                        // closing the connection.
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            // API not available on the current Play Store app.
                            Log.i(TAG, "API not available on the current Play Store app.")
                            referrerClient.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            Log.i(TAG, "Connection couldn't be established.")
                            referrerClient.endConnection()
                        }
                    }
                }

                // Nothing happens on disconnect, so no reconnection is attempted.
                override fun onInstallReferrerServiceDisconnected() {
                }
            })
            // Later duplicate keys in the referrer overwrite earlier ones.
            val result: MutableMap<String?, String?> = HashMap()
            when (intent.action) {
                "com.android.vending.INSTALL_REFERRER" -> {
                    val referrer = intent.getStringExtra("referrer")
                    if (referrer == null || referrer.length == 0) {
                        return
                    }
                    val decodedReferrer: String
                    try {
                        // If UTF-8 is unsupported, handling ends with nothing sent or stored.
                        decodedReferrer =
                            URLDecoder.decode(referrer, "utf-8")
                    } catch (e: UnsupportedEncodingException) {
                        return
                    }
                    AnalyticsHelper.prepareAnalytics(context.applicationContext)
                    AnalyticsHelper.sendEvent(
                        "install_receiver", "", decodedReferrer
                    )

                    // Example: "utm_source=abc&utm_medium=cpc&x" yields {utm_source=abc,
                    // utm_medium=cpc}, and "x" is skipped because it has no '='.
                    val keyValueArray =
                        decodedReferrer.split("&").toTypedArray()
                    for (item in keyValueArray) {
                        // A value that itself contains '=' keeps only its first piece: "a=b=c"
                        // stores a→b.
                        val keyValue =
                            item.split("=").toTypedArray()
                        // skip parts that are not key=value pairs
                        if (keyValue.size < 2) continue
                        result[keyValue[0]] = keyValue[1]
                    }

                    var agencyId = result["utm_source"]

                    // When utm_source is missing or empty, the agency id comes from
                    // Utils.getAgencyId instead.
                    if (TextUtils.isEmpty(agencyId)) {
                        agencyId = Utils.getAgencyId(context)
                    }
                    splayPrefHelper.setAgencyId(agencyId)
                    splayPrefHelper.referrer = decodedReferrer
                }
            }
        } catch (e: Exception) {
            // Any exception from setting up the connection or parsing the referrer is printed and
            // swallowed, so onReceive still returns normally.
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = InstallReceiver::class.java.simpleName

        private val EXPECTED_PARAMETERS =
            arrayOf(
                "utm_source",
                "utm_medium",
                "utm_term",
                "utm_content",
                "utm_campaign",
                "gclid"
            )
    }
}
