/*
 * Walks a start-up end to end and prints each stage: the permission screen, the game activity and
 * its configuration, the login screen opened from the bridge, and the login result the game
 * receives.
 */
package com.valraren.tienkiemphithien

import android.Manifest
import android.content.pm.PackageManager
import com.telvotec.x3dgame.lib.PlatformHelper
import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the game app the way Android starts it, with Robolectric as the device and the account
 * server stand-in answering, and plays the game's part on the engine bridge once.
 * Run: mvn -q test -Dtest=StartExample (it is not part of the default test run).
 */
class StartExample : AppTest() {
    @Test
    fun start() {
        AppHost.newProcess()
        // The account the login below uses.
        AppHost.server.addAccount("demo1", "demo1234", null, null)

        val launcher = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        println("Permission screen: asks for " + shadowOf(launcher).lastRequestedPermission.requestedPermissions.toList())
        // The permission is granted on the device first, then the result is delivered to the
        // launcher as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        launcher.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_GRANTED))

        // The game activity is built from the intent the launcher started.
        val game = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        AppHost.waitFor("the SDK's configuration") { SplayGameSDK.defaultInstance!!.configuration != null }
        println("MainActivity started; login methods from the server: " + SplayGameSDK.defaultInstance!!.configuration!!.loginMethods)

        println("Game: _QdopenLogin")
        val authen = AppHost.openLoginScreen(game)
        println("SDK login screen shown: " + authen.supportFragmentManager.fragments.map { it.javaClass.simpleName })

        println("User logs in as demo1")
        AppHost.logIn(authen, "demo1", "demo1234")
        // The result reaches the game through PlatformHelper.received.
        AppHost.waitFor("the login result") { PlatformHelper.received.isNotEmpty() }
        println("The game received: " + PlatformHelper.received)
    }
}
