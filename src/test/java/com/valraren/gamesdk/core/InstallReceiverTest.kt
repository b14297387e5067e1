/*
 * Checks the install-referrer path. A broadcast with a URL-encoded referrer is stored decoded, and
 * its utm_source is kept as the agency id. A second referrer is fetched from the Play Store's
 * referrer service. The helper makes Robolectric's package manager report the Play Store app and
 * its service and binds a stub with a fixed answer, so InstallReferrerClient can connect without a
 * device.
 */
package com.valraren.gamesdk.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class InstallReceiverTest : AppTest() {
    @Test
    fun installReferrerStoresTheReferrerAndAgencyAndSendsTheInstallEvent() {
        AppHost.newProcess()
        val app = RuntimeEnvironment.getApplication()
        playStoreAnswers("utm_source=play&utm_campaign=launch")
        // The broadcast targets the app's own package and carries the referrer encoded; the stored
        // value must come back decoded.
        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.packageName)
                .putExtra("referrer", URLEncoder.encode("utm_source=agency42&utm_medium=cpc", "utf-8")))
        val prefs = SplayPrefHelper.getInstance(app)!!
        // The install event goes out with the referrer the Play Store's referrer service gives.
        AppHost.waitFor("the Play Store's referrer") { prefs.referrerUrl == "utm_source=play&utm_campaign=launch" }
        assertEquals("utm_source=agency42&utm_medium=cpc", prefs.referrer)
        // The agency id is the utm_source value of the broadcast referrer, here "agency42".
        assertEquals("agency42", prefs.agencyId)
    }

    /** The Play Store app with its install referrer service, as InstallReferrerClient finds and binds it. */
    private fun playStoreAnswers(referrer: String) {
        val app = RuntimeEnvironment.getApplication()
        val store = PackageInfo()
        store.packageName = "com.android.vending"
        store.versionCode = 80837300
        // The client needs both the store package and a service that answers the bind action, so
        // the package and an intent filter are both registered.
        shadowOf(app.packageManager).installPackage(store)
        val service = ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service,
                IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Every bind to that component gets this stub. Its override returns the bundle the client
        // reads: the referrer under "install_referrer" plus two timestamps.
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", 1700000000)
                putLong("install_begin_timestamp_seconds", 1700000100)
            }
        })
    }
}
