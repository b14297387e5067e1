/*
 * Sends the game's events over the engine bridge and checks what the SDK writes to its
 * preferences. Each test starts the game through AppHost, calls the bridge as the engine does,
 * then reads the preferences back.
 */
package com.valraren.tienkiemphithien

import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.utils.SharedPrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * The game's events on the engine bridge. Firebase and AppsFlyer record nothing here (no Firebase
 * app id, no AppsFlyer key), so the tests read what the SDK keeps: the once-per-install flags, and
 * the visit time every analytics bundle stamps.
 */
class GamePlatformSdkTest : AppTest() {
    @Test
    fun gameEventsAreTrackedOncePerInstall() {
        AppHost.startGame()
        val bridge = PlatformHelper.getSdk()
        // Four user-info types, each adding one once-per-install flag.
        for (type in listOf(1, 50, 51, 2)) {
            bridge._QdsetUserInfo(1, 0, 0, "", "", "", "", type, "")
        }
        // The SDK does not track vtcUnknown, so it must add no flag.
        for (event in listOf("vtcCompleteFirstUpdate", "vtcCompleteLoadRole", "vtcCompleteLoadServerList", "vtcUnknown")) {
            bridge._QdCallSdkFuncFromLua(event, "", "")
        }
        val flags = RuntimeEnvironment.getApplication().getSharedPreferences(SharedPrefHelper.PREF_NAME, 0).all
        val sent = listOf("vtc_complete_create_role", "FIRST_COMPLETE_LEVEL", "COMPLETE_TUTORIAL", "COMPLETE_OVER_TUTORIAL",
                "vtc_complete_first_update", "vtc_complete_load_role", "vtc_complete_load_server_list")
        // Seven flags, each false once its event has been sent. The DEVICE_ID entry is stored in
        // the same file and is removed before comparing.
        assertEquals(sent.associateWith { false }, flags - "DEVICE_ID")
    }

    @Test
    fun pingInfoIsSentFrom100Ms() {
        AppHost.startGame()
        val prefs = SplayGameSDK.defaultInstance!!.preferenceHelper!!
        // A marker value: any analytics bundle overwrites it with the current visit time.
        prefs.timeVisit = 1L
        // A 99 ms ping sends nothing, so the marker stays.
        PlatformHelper.getSdk()._QdCallSdkFuncFromLua("vtcPingInfo", ping(99), "")
        assertEquals(1L, prefs.timeVisit)
        PlatformHelper.getSdk()._QdCallSdkFuncFromLua("vtcPingInfo", ping(100), "")
        // From 100 ms the ping is sent and the visit time is stamped again.
        assertNotEquals(1L, prefs.timeVisit)
    }

    private fun ping(ms: Int) = """{"sourceIP":"10.0.0.2","destinationIP":"10.0.0.9","data":"VN","time":"$ms"}"""
}
