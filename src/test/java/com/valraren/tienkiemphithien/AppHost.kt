/*
 * Sets up what every test of the app shares and offers the user actions the tests repeat.
 * newProcess comes first in a test. It clears the static singletons of the SDK and of the AndroidX
 * libraries it uses, resets the bridge's received list and the extraction flag, and grants
 * install-time permissions. It also gives every context a SIM, starts the manifest's content
 * providers and makes sure the local account server runs. The other helpers drive the main looper:
 * tap moves the clock past the tap guard, and waitFor idles until a condition holds or 15 seconds
 * pass. AppTest stops the server after each test class.
 */
package com.valraren.tienkiemphithien

import accountserver.AccountServer
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.splay.R
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the device and the publisher give the app under Robolectric: the account server stand-in
 * on port 443, the content providers of the manifest (which Robolectric does not start), and a
 * fresh process for each test (the SDK's singletons are dropped).
 */
object AppHost {
    /**
     * Registered on the local server each time it starts.
     */
    const val API_KEY = "local-api-key"

    /**
     * Null until first use and after stopServer, so the next access starts a new server.
     */
    private var running: AccountServer? = null
    /**
     * Suffix that keeps apart names built from the same time value.
     */
    private var names = 0

    /** The account server stand-in, started on first use. */
    val server: AccountServer
        get() = running ?: AccountServer.start(443).apply { addApiKey(API_KEY) }.also { running = it }

    /** Stopped after each test class: a class with its own Robolectric config runs in another sandbox. */
    fun stopServer() {
        running?.stop()
        running = null
    }

    /** A name no other test of this server has used: the server keeps its accounts across tests. */
    fun newName(prefix: String) = prefix + (System.nanoTime() % 100000000) + names++

    fun newProcess() {
        // Static reference fields of these classes hold their singletons. Nulling them makes the
        // next getInstance build a fresh one bound to this test's application.
        for (type in listOf(SplayGameSDK::class.java, SplayPrefHelper::class.java, SplayNetworkHelper::class.java,
                VolleyHelper::class.java, AnalyticsHelper::class.java, LocalBroadcastManager::class.java,
                WorkManagerImpl::class.java, AppInitializer::class.java)) {
            for (field in type.declaredFields) {
                // Final fields cannot be set through reflection and primitive fields cannot hold
                // null, so both are skipped.
                if (Modifier.isStatic(field.modifiers) && !Modifier.isFinal(field.modifiers) && !field.type.isPrimitive) {
                    field.isAccessible = true
                    field.set(null, null)
                }
            }
        }
        // Login results reach the game through this list; tests wait for it to become non-empty.
        PlatformHelper.received.clear()
        // Reset so the launcher checks the OBB extraction again.
        InitPermissionActivity.unzipFinish = false
        val app = RuntimeEnvironment.getApplication()
        // The device grants the normal permissions at install and has a SIM.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK)
        simCard(app)
        // Activities created later get the same SIM before their onCreate runs.
        app.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacksAdapter() {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) = simCard(activity)
        })
        // Read from the installed package, so every provider the merged manifest declares is
        // created with its manifest info.
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
        for (info in providers) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
        // Reading the property starts the server if it is not running.
        server
    }

    // Each context has its own TelephonyManager under Robolectric.
    private fun simCard(context: Context) {
        val telephony = context.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setSimOperatorName("Local SIM")
        shadowOf(telephony).setNetworkOperatorName("Local network")
    }

    /** A user's tap: the screens ignore taps less than a second apart. */
    fun tap(view: View) {
        // Moves the main looper's clock 1.1 seconds so the click clears the one-second guard
        // against repeated taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // performClick returns false when no click listener ran.
        assertTrue("tapped a view that does not take taps", view.performClick())
        // Runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, where Volley and AsyncTask deliver, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The server answers on real threads, so the deadline is wall-clock time and the loop
        // sleeps between idles instead of advancing the looper's clock.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** _QdopenLogin on the bridge, and the SDK screen it opens when the device is unknown. */
    fun openLoginScreen(game: MainActivity): AuthenActivity {
        PlatformHelper.getSdk()._QdopenLogin()
        var intent: Intent? = null
        // The screen is started asynchronously, so the started-for-result intent is polled for.
        waitFor("the login screen") { intent = shadowOf(game).nextStartedActivityForResult?.intent; intent != null }
        // Robolectric lists an activity started for a result twice; the screen is taken now.
        shadowOf(game).clearNextStartedActivities()
        // setup runs create, start and resume with the captured intent.
        return Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get()
    }

    /** Types into the login screen's fields and taps "log in". */
    fun logIn(screen: AuthenActivity, userName: String, password: String) {
        screen.findViewById<EditText>(R.id.edt_username).setText(userName)
        screen.findViewById<EditText>(R.id.edt_password).setText(password)
        tap(screen.findViewById(R.id.btn_login))
    }

    /** The game activity as the launcher starts it, with the SDK's configuration loaded. */
    fun startGame(): MainActivity {
        // Comes first so the activity starts with no singletons left over from earlier tests.
        newProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The configuration arrives over the network after onCreate, so the activity is returned
        // only once it is set.
        waitFor("configuration") { SplayGameSDK.defaultInstance!!.configuration != null }
        return activity
    }
}

/**
 * Empty bodies let a subclass override only the callback it needs; onActivityPreCreated is already
 * a default method of the interface.
 */
open class ActivityLifecycleCallbacksAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** Base of the tests: Robolectric as the device, the server stand-in stopped after each class. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @AfterClass
        @JvmStatic
        fun stopServer() = AppHost.stopServer()
    }
}
