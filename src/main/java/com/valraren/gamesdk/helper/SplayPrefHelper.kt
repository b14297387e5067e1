/*
 * Stores SDK session, configuration and attribution values in a SharedPreferences built by
 * SplaySecuredPrefs, behind one process-wide instance. getInstance creates that instance and runs
 * init, which creates the preferences and a single editor that every setter then reuses. Each
 * setter puts its value and commits, and each getter reads straight from preferences with a
 * default of "", 0, -1 or false. Members are synchronized on the instance, so reads and writes
 * through it do not interleave. Setters and most getters dereference preferences or editor with
 * !!, so they throw on an instance whose init has not run.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.SharedPreferences
import com.valraren.gamesdk.core.SplaySecuredPrefs
import com.valraren.gamesdk.models.SplaySession

class SplayPrefHelper {
    /**
     * Created once in init and shared by every write; values put by one method are applied only by
     * that method's commit.
     */
    private var editor: SharedPreferences.Editor? = null
    private var preferences: SharedPreferences? = null
    /**
     * Repeat calls keep the existing preferences and editor, so the context matters only on the
     * first call. It returns this so getInstance can chain it.
     */
    fun init(context: Context?): SplayPrefHelper {
        if (this.preferences == null) {
            // Created only while preferences is null, so the editor below always comes from this
            // first preferences object.
            this.preferences = SplaySecuredPrefs(context)
        }
        if (editor == null) {
            editor = preferences!!.edit()

        }

        return this
    }

    /**
     * Writes all six session fields and the login flag with one commit; the username written here
     * replaces any value set earlier by setUserName.
     */
    @Synchronized
    fun setSession(session: SplaySession) {


        editor!!.putString("com.valraren.gamesdk.pref.accesstoken", session.accessToken)
        editor!!.putString("com.valraren.gamesdk.pref.refreshtoken", session.refreshToken)
        editor!!.putString("com.valraren.gamesdk.pref.expire", session.expireDate)
        editor!!.putString("com.valraren.gamesdk.pref.userid", session.userId)
        editor!!.putString("com.valraren.gamesdk.pref.username", session.userName)
        editor!!.putInt("com.valraren.gamesdk.pref.accountype", session.accountType)

        editor!!.putBoolean("com.valraren.gamesdk.pref.login", true)
        // commit() writes before returning; its Boolean result is discarded, so callers get no
        // signal if the write fails.
        editor!!.commit()
    }


    /**
     * Resets the same keys setSession writes, using "" for strings, -1 for account type and false
     * for the login flag. -1 is also the default accountType returns when nothing is stored, so a
     * cleared account type and one never set read the same.
     */
    @Synchronized
    fun clear(){
            editor!!.putString("com.valraren.gamesdk.pref.accesstoken","")
            editor!!.putString("com.valraren.gamesdk.pref.refreshtoken","")
            editor!!.putString("com.valraren.gamesdk.pref.expire","")
            editor!!.putString("com.valraren.gamesdk.pref.userid","")
            editor!!.putString("com.valraren.gamesdk.pref.username","")
            editor!!.putInt("com.valraren.gamesdk.pref.accountype", -1)
            editor!!.putBoolean("com.valraren.gamesdk.pref.login", false)
            editor!!.commit()
    }


    /**
     * Each getter and its setter share a plain key string; changing one leaves values saved under
     * the old key unread.
     */
    @get:Synchronized
    val agencyId: String?
        get() = preferences!!.getString("com.valraren.gamesdk.agencyId", "")

    @Synchronized
    fun setAgencyId(agencyId: String?) {
        editor!!.putString("com.valraren.gamesdk.agencyId", agencyId)
        editor!!.commit()
    }

    /**
     * toString() gives the non-null String type; a null result from getString would come back as
     * the text "null".
     */
    @get:Synchronized
    val userId: String
        get() = preferences!!.getString("com.valraren.gamesdk.pref.userid", "").toString()

    @get:Synchronized
    val userName: String?
        get() = preferences!!.getString("com.valraren.gamesdk.pref.username", "")

    @Synchronized
    fun setUserName(name: String?) {
        editor!!.putString("com.valraren.gamesdk.pref.username", name)
        editor!!.commit()
    }

    @get:Synchronized
    val deviceId: String?
        get() = preferences!!.getString("com.valraren.gamesdk.did", "")

    @Synchronized
    fun setDeviceId(deviceId: String?) {
        editor!!.putString("com.valraren.gamesdk.did", deviceId)
        editor!!.commit()
    }

    /**
     * Read from preferences on every access, unlike SplayLogHelper, which copies the value once
     * when it is constructed.
     */
    @get:Synchronized
    @set:Synchronized
    var isEnableLogging: Boolean
        get() = preferences!!.getBoolean("com.valraren.gamesdk.pref.enablelog", false)
        set(isEnableLogging) {
            editor!!.putBoolean("com.valraren.gamesdk.pref.enablelog", isEnableLogging)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var apiKey: String?
        get() = preferences!!.getString("com.valraren.gamesdk.pref.apikey","")
        set(apiKey) {
            editor!!.putString("com.valraren.gamesdk.pref.apikey", apiKey)
            editor!!.commit()

        }


    @get:Synchronized
    @set:Synchronized
    var sandboxApiKey: String?
        get() = preferences!!.getString("com.valraren.gamesdk.pref.sb_apikey","")
        set(sandboxApiKey) {
            editor!!.putString("com.valraren.gamesdk.pref.sb_apikey", sandboxApiKey)
            editor!!.commit()

        }


    /**
     * 0 is the default when no id is stored, so callers cannot tell an unset id from a stored 0.
     */
    @get:Synchronized
    @set:Synchronized
    var serviceId: Long
        get() = preferences!!.getLong("com.valraren.gamesdk.pref.serviceId", 0)
        set(serviceId) {
            editor!!.putLong("com.valraren.gamesdk.pref.serviceId", serviceId)
            editor!!.commit()
        }

    @get:Synchronized
    val accessToken: String
        get() = preferences!!.getString("com.valraren.gamesdk.pref.accesstoken", "").toString()

    @get:Synchronized
    val accountType: Int
        get() = preferences!!.getInt("com.valraren.gamesdk.pref.accountype", -1)

    @Synchronized
    fun setPartnerInfo(info: String?) {
        editor!!.putString("com.valraren.gamesdk.payment.info", info)
        editor!!.commit()
    }

    @Synchronized
    fun setAutoLogin(isAutoLogin: Boolean) {
        editor!!.putBoolean("com.valraren.gamesdk.pref.auto.login", isAutoLogin)
        editor!!.commit()
    }

    @get:Synchronized
    @set:Synchronized
    var referrer: String?
        get() = preferences!!.getString("com.valraren.gamesdk.referrer", "")
        set(referrer) {
            editor!!.putString("com.valraren.gamesdk.referrer", referrer)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var announcement: String?
        get() = preferences!!.getString("com.valraren.gamesdk.announcement", "")
        set(announcement) {
            editor!!.putString("com.valraren.gamesdk.announcement", announcement)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var googleAdvertising: String?
        get() {
            // Unlike the other getters, this one checks preferences for null and returns "" when
            // init has not run; the setter still needs the editor.
            var advertisingId: String? = ""
            if (preferences != null) {
            advertisingId = preferences!!.getString("helper_google_advertising", "")
            }
            return advertisingId
        }
        set(adsId) {
            editor!!.putString("helper_google_advertising", adsId)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var firstOpen: String?
        get()  = preferences!!.getString("first_open", "")

        set(firstOpen) {
            editor!!.putString("first_open", firstOpen)
            editor!!.commit()
        }


    @get:Synchronized
    @set:Synchronized
    var appsFlyerId: String?
        get() = preferences!!.getString("appsFlyerId", "")

        set(appsFlyerId) {
            editor!!.putString("appsFlyerId", appsFlyerId)
            editor!!.commit()
        }
    @get:Synchronized
    @set:Synchronized
    var facebookApplicationId : String?
        get() = preferences!!.getString("facebookApplicationId", "")

        set(facebookApplicationId) {
            editor!!.putString("facebookApplicationId", facebookApplicationId)
            editor!!.commit()
        }
    @get:Synchronized
    @set:Synchronized
    var appFlyerKey: String?
        get() = preferences!!.getString("appFlyerKey", "")

        set(appFlyerKey) {
            editor!!.putString("appFlyerKey", appFlyerKey)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var packageName: String?
        get() = preferences!!.getString("packageName", "")

        set(packageName) {
            editor!!.putString("packageName", packageName)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var clientIp: String?
        get() = preferences!!.getString("clientIp", "")

        set(clientIp) {
            editor!!.putString("clientIp", clientIp)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var instanceId: String?
        get() = preferences!!.getString("instanceId", "")

        set(instanceId) {
            editor!!.putString("instanceId", instanceId)
            editor!!.commit()
        }

    @get:Synchronized
    @set:Synchronized
    var referrerUrl: String?
        get() = preferences!!.getString("referrerUrl", "")

        set(referrerUrl) {
            editor!!.putString("referrerUrl", referrerUrl)
            editor!!.commit()
        }


    @get:Synchronized
    @set:Synchronized
    var timeVisit: Long
        get() = preferences!!.getLong("timeVisit", 0)

        set(timeVisit) {
            editor!!.putLong("timeVisit", timeVisit)
            editor!!.commit()
        }
    companion object {
        @Volatile
        private var defaultInstance: SplayPrefHelper? = null

        /**
         * The context matters only on the call that creates the instance; later calls return the
         * same object whatever they pass. The second null check inside the lock stops two threads
         * that both passed the first check from each creating one, and the instance is published
         * only once init has run.
         */
        fun getInstance(context: Context?): SplayPrefHelper? {
            if (defaultInstance == null) {
                // The class object is the lock here, separate from the per-instance lock that the
                // @Synchronized members use.
                synchronized(SplayPrefHelper::class.java) {
                    if (defaultInstance == null) {
                        defaultInstance = SplayPrefHelper().init(context)
                    }
                }
            }
            return defaultInstance
        }
    }

}
