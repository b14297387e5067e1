/*
 * Stores the reported external IP, which may be null, in preferences, then triggers first-open
 * tracking.
 */
package com.valraren.gamesdk.core

internal class ExternalIpCallback : SplayGameSDK.ExternalIpInterface {
    override fun callback(externalIp: String?) {
        SplayGameSDK.defaultInstance!!.preferenceHelper!!.clientIp = externalIp
        SplayGameSDK.trackFirstOpen()
    }
}
