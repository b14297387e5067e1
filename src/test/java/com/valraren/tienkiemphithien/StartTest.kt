/*
 * Starts the game the way Android does and checks the start-up paths. These are loading the
 * configuration, the storage permission with its app-settings detour, extracting the OBB archive
 * into external storage, and the fallbacks when the configuration request fails. Each test calls
 * newProcess or startGame first. The OBB tests write a zip at the path InitPermissionActivity
 * reads and wait until the launcher starts MainActivity. The fallback test replaces the account
 * server on port 443 with a local HTTPS server that answers GET and refuses everything else.
 */
package com.valraren.tienkiemphithien

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.telvotec.x3dgame.lib.CommonDialog
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.utils.SharedPrefHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun gameStartsAndLoadsTheConfiguration() {
        AppHost.startGame()
        val config = SplayGameSDK.defaultInstance!!.configuration!!
        assertEquals(listOf("LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), config.loginMethods)
        // The external IP lookup stores the address the server saw, then first open is marked as tracked.
        val prefs = SplayGameSDK.defaultInstance!!.preferenceHelper!!
        // The address the local server sees for the client.
        AppHost.waitFor("the external IP") { prefs.clientIp == "127.0.0.1" }
        assertEquals("first_open", prefs.firstOpen)
    }

    @Test
    fun deniedStoragePermissionLeadsToTheAppSettingsAndBackToTheGame() {
        AppHost.newProcess()
        val launcher = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        // Only the storage permission is asked for at launch.
        val asked = shadowOf(launcher).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked)
        // Read and discarded so the check below sees only what follows the denial.
        shadowOf(launcher).nextStartedActivity // the system's permission screen
        launcher.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial starts nothing; a dialog is shown instead.
        assertNull(shadowOf(launcher).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        // The button id is looked up by name in the app's resources.
        AppHost.tap(dialog.findViewById(launcher.resources.getIdentifier("dialog_positive", "id", launcher.packageName)))
        val settings = shadowOf(launcher).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        // The settings screen opens on this app's details page.
        assertEquals("package:" + launcher.packageName, settings.intent.dataString)

        // The player turns the permission on there and comes back.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The settings screen returns canceled, so the launcher must check the permission itself
        // rather than rely on the result code.
        shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun obbIsExtractedOnceWithoutTheEntriesOutsideTheFolder() {
        AppHost.newProcess()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Entries named with ".." point outside the files folder and must not be written.
        writeObb("maps/" to "", "maps/a.txt" to "map", "../evil.txt" to "x", "../files2/" to "")
        val launcher = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        var game: Intent? = null
        // MainActivity is started only when the extraction has finished.
        AppHost.waitFor("MainActivity after the extraction") { game = shadowOf(launcher).nextStartedActivity; game != null }
        val files = File(InitPermissionActivity.outPath)
        assertEquals("map", File(files, "maps/a.txt").readText())
        assertFalse(File(files.parentFile, "evil.txt").exists())
        assertFalse(File(files.parentFile, "files2").exists())
        // The marker that tells later launches the OBB is already extracted.
        assertTrue(File(files, "needUnObbFlag.txt").exists())
        // The game reports the extraction, once per install.
        Robolectric.buildActivity(MainActivity::class.java, game).setup()
        // The default true comes back only when the key is missing, so false means the extraction
        // event was recorded.
        assertFalse(SharedPrefHelper.readBoolean(app, "vtc_complete_extract_obb", true))

        // The next launch finds the marker and goes straight to the game.
        File(files, "maps/a.txt").delete()
        val next = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        assertNotNull(shadowOf(next).nextStartedActivity)
        assertFalse(File(files, "maps/a.txt").exists())
    }

    @Test
    fun obbIsExtractedIntoAFolderThatAlreadyHoldsFilesAndMakesTheFoldersItsEntriesNeed() {
        AppHost.newProcess()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A nested entry with no folder entries before it, so the extraction must create maps/town
        // itself.
        writeObb("maps/town/b.txt" to "town")
        val files = File(Environment.getExternalStorageDirectory(), "Android/data/${app.packageName}/files")
        files.mkdirs()
        // A file already in the target folder must not stop the extraction.
        File(files, "log.txt").writeText("written by the game")
        val launcher = Robolectric.buildActivity(InitPermissionActivity::class.java).setup().get()
        AppHost.waitFor("MainActivity after the extraction") { shadowOf(launcher).nextStartedActivity != null }
        assertEquals("town", File(files, "maps/town/b.txt").readText())
        assertTrue(File(files, "needUnObbFlag.txt").exists())
    }

    @Test
    fun configurationFallsBackToTheCachedOneThenToTheDefault() {
        AppHost.startGame()
        val cache = File(app.filesDir, "config.sdk")
        // The successful start left the encrypted configuration cache.
        assertTrue(cache.exists())
        AppHost.newProcess()
        // Stopped so the failing server can bind port 443.
        AppHost.stopServer()
        val failing = failingConfigServer()
        try {
            // The request fails, so the cached reply is used.
            assertEquals(listOf("LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), configurationAtStart())
            cache.delete()
            // Cleared so the wait in configurationAtStart sees the next result.
            SplayGameSDK.defaultInstance!!.configuration = null
            // With no cache, the default configuration's single login method is used.
            assertEquals(listOf("LOGIN_SCOIN"), configurationAtStart())
        } finally {
            failing.stop(0)
        }
        // No host answers at all: the request still goes out and fails, and the default is used.
        SplayGameSDK.defaultInstance!!.configuration = null
        assertEquals(listOf("LOGIN_SCOIN"), configurationAtStart())
    }

    /** The OBB the store would have downloaded, with these entries (name to text) in this order. */
    private fun writeObb(vararg entries: Pair<String, String>) {
        // The path the launcher reads, so the archive is found as a downloaded OBB.
        val obb = File(InitPermissionActivity.getObbFilePath(app))
        obb.parentFile!!.mkdirs()
        // Entries are written in the given order, each with its text as UTF-8 bytes.
        ZipOutputStream(FileOutputStream(obb)).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }

    private fun configurationAtStart(): List<String>? {
        // A new game activity sends the configuration request again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AppHost.waitFor("configuration") { SplayGameSDK.defaultInstance!!.configuration != null }
        return SplayGameSDK.defaultInstance!!.configuration!!.loginMethods
    }

    /** The hosts answer the reachability probe (GET /) but fail the configuration request. */
    private fun failingConfigServer(): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("JKS")
        // Loads the keystore named by the accountserver.keystore system property; its keys serve
        // TLS below.
        FileInputStream(System.getProperty("accountserver.keystore")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        // Same address and port as the account server, so the app's requests reach this one.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            ex.sendResponseHeaders(if (ex.requestMethod == "GET") 200 else 500, -1)
            ex.close()
        }
        server.start()
        return server
    }
}
