package com.valraren.tienkiemphithien

import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun gameStartsAndLoadsTheConfiguration() {
        ShadowLog.stream = System.out
        AppHost.startGame()
        val config = SplayGameSDK.defaultInstance!!.configuration!!
        assertEquals(listOf("LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), config.loginMethods)
        PlatformHelper.getSdk()._QdopenLogin()
    }
}
