/*
 * Application class that starts OneSignal push handling and the hubjs tracker at launch, and wraps
 * its context through LocaleManager. onCreate initializes OneSignal first and then calls
 * onInitTracker, which gets its tracker from the configuration returned by onCreateTrackerConfig.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.onesignal.OneSignal
import com.valraren.gamesdk.utils.LocaleManager
import org.hubjs.sdk.Tracker
import org.hubjs.sdk.TrackerBuilder
import org.hubjs.sdk.extra.DimensionQueue
import org.hubjs.sdk.extra.HubjsApplication
import org.hubjs.sdk.extra.TrackHelper
import timber.log.Timber

open class SplayApplication : HubjsApplication() {
    private var mDimensionQueue: DimensionQueue? = null
    private val TAG = "App"

    override fun onCreate() {
        super.onCreate()
        Log.i("devlog", "SplayApplication")
        // Notifications that arrive while the app is in focus are still shown as notifications,
        // and the device unsubscribes while notifications are disabled.
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true).init()
        onInitTracker()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onCreateTrackerConfig(): TrackerBuilder {
        return TrackerBuilder.createDefault("https:// google.com", 2)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The locale is applied again after a configuration change so the application context
        // keeps LocaleManager's language.
        LocaleManager.setLocale(this)
        Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.language)
    }

    fun onInitTracker() {
        Timber.plant(Timber.DebugTree())
        // Planting the debug tree first lets the Timber call in the callback print. A download
        // event is then tracked.
        TrackHelper.track().download().with(getTracker())
        mDimensionQueue = DimensionQueue(getTracker())
        // The callback logs each event and returns the same object unchanged.
        getTracker().addTrackingCallback(Tracker.Callback { trackMe ->
            Timber.i("Tracker.Callback.onTrack(%s)", trackMe)
            trackMe
        })
    }
}
