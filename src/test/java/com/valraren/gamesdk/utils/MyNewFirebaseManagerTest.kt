/*
 * Drives the app's Firebase messaging service as the platform would and checks two paths through
 * it. The service class comes from resolving the messaging-event intent against the merged
 * manifest, so the test follows whichever class the manifest names. A new token must end up as
 * AppsFlyer's uninstall token in AppsFlyer's preferences, which the test polls for. A notification
 * message that arrives while the process is ranked as cached must post one tray notification with
 * its title.
 */
package com.valraren.gamesdk.utils

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import com.google.firebase.messaging.FirebaseMessagingService
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MyNewFirebaseManagerTest : AppTest() {
    @Test
    fun newTokenGoesToAppsFlyerAndANotificationMessageIsShown() {
        // Drops the SDK singletons and starts the manifest's content providers, so the service
        // runs against this test's application.
        AppHost.newProcess()
        val app = RuntimeEnvironment.getApplication()
        // The service the manifest gives Firebase's messaging events to.
        val name = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!
                .serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<FirebaseMessagingService>).create().get()

        // FirebaseMessagingService routes a NEW_TOKEN intent's token extra to onNewToken.
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"))
        val appsFlyer = app.getSharedPreferences("appsflyer-data", 0)
        // The token reaches AppsFlyer's preferences asynchronously, so the main looper is run
        // until the value appears, for at most 15 seconds.
        AppHost.waitFor("the uninstall token") { appsFlyer.getString("afUninstallToken", null) == "fcm-token-1" }

        // The class leaves messages to FirebaseMessagingService: with the game in the background, a
        // notification message goes to the tray.
        val background = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
        // Cached importance ranks the process as background, where a notification message goes to
        // the tray instead of onMessageReceived.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        // The gcm.n.* extras make this a notification message with a title and a body.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m1")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", "Guild war").putExtra("gcm.n.body", "Starts in 10 minutes"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Guild war"), shown.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }
}
