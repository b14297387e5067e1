package com.valraren.tienkiemphithien

import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun gameStartsAndLoadsTheConfiguration() {
        AppHost.startGame()
        val config = SplayGameSDK.defaultInstance!!.configuration!!
        assertEquals(listOf("LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), config.loginMethods)
    }
}
