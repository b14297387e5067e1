/*
 * Receives AppsFlyer's install-conversion and app-open attribution results, success or failure.
 * Each one is written to the info log under the SDK tag and nothing else is done with it.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

/**
 * AppsFlyer's attribution callbacks; the SDK only logs them.
 */
internal class ConversionDataListener : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        // The string template logs a null map as the text "null".
        Log.i(SplayGameSDK.TAG, "onConversionDataSuccess = $conversionData")
    }

    override fun onConversionDataFail(errorMessage: String?) {
        Log.i(SplayGameSDK.TAG, "onConversionDataFail = $errorMessage")
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        Log.i(SplayGameSDK.TAG, "onAppOpenAttribution = $attributionData")
    }

    override fun onAttributionFailure(errorMessage: String?) {
        Log.i(SplayGameSDK.TAG, "onAttributionFailure = $errorMessage")
    }
}
