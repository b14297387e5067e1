/*
 * Checks three Utils helpers against real files and preferences under Robolectric: the device id
 * kept in a file on external storage, the encrypted cache of the configuration reply, and the
 * shortening of log messages. The device id and agency id files sit in a directory whose name uses
 * SplayPrefHelper's package name, so that singleton is reset before each test to bind to this
 * test's application.
 */
package com.valraren.gamesdk.utils

import android.os.Environment
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.tienkiemphithien.AppTest
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class UtilsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshPrefs() {
        // SplayPrefHelper keeps the preferences of the first context it was given.
        SplayPrefHelper::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun deviceIdStaysTheSameOnceItsFileExists() {
        // Deleting the id file first makes the next call create a new id.
        val file = File(Environment.getExternalStorageDirectory(), "valraren" + SplayPrefHelper.getInstance(app)!!.packageName + "/c6a84842b.txt")
        file.delete()
        val first = Utils.getDeviceId(app)!!
        // A new id is 32 characters long and is written to the file unchanged.
        assertEquals(32, first.length)
        assertEquals(first, file.readText())
        // A second call reads the stored id back instead of making another.
        assertEquals(first, Utils.getDeviceId(app))
        // The file on external storage outlives the app's data, and wins over it.
        SharedPrefHelper.writeString(app, SharedPrefHelper.DEVICE_ID, "from-prefs")
        assertEquals(first, Utils.getDeviceId(app))
        file.writeText("written-by-another-install\n")
        // The trailing newline written to the file is not part of the returned id.
        assertEquals("written-by-another-install", Utils.getDeviceId(app))
        file.delete()
        // Without the file, the value kept in preferences is returned.
        assertEquals("from-prefs", Utils.getDeviceId(app))
        // The agency id is read from its own file there the same way.
        File(file.parentFile, "agency.txt").writeText("agency-7\n")
        assertEquals("agency-7", Utils.getAgencyId(app))
    }

    @Test
    fun cachedConfigurationDecryptsToTheReplyThatWasStored() {
        // Deleting the cache first gives the empty result checked next.
        app.deleteFile("config.sdk")
        // No cached copy: SplayGameSDK falls back to its default configuration.
        assertEquals("", Utils.decrypt("config.sdk", app))
        val reply = """{"status":true,"error_code":0,"data":{"serviceId":1001,"loginMethods":["LOGIN_FAST","LOGIN_GG","LOGIN_FB"]}}"""
        Utils.encrypt(reply, "config.sdk", app)
        // The stored file must not hold the reply as plain text.
        assertFalse(File(app.filesDir, "config.sdk").readText().contains("LOGIN_FAST"))
        val cached = Utils.decrypt("config.sdk", app)
        assertEquals(reply, cached)
        assertEquals(listOf("LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), SplayConfig.parseConfiguration(JSONObject(cached)).loginMethods)
        // A newer, shorter reply replaces the older one whole.
        Utils.encrypt("{}", "config.sdk", app)
        assertEquals("{}", Utils.decrypt("config.sdk", app))
    }

    @Test
    fun standardizeLogShortensOnlyLongMessages() {
        // 190 characters: ten copies of a 19-character phrase.
        val long = "Connection refused ".repeat(10)
        // The second message is 99 characters and stays whole. The 190-character one loses its
        // spaces and is cut to 100. The 120-character one loses its spaces, leaving 80, and needs
        // no cut.
        val cases = mapOf("Wrong password" to "Wrong password", "a b ".repeat(24) + "abc" to "a b ".repeat(24) + "abc",
                long to long.replace(" ", "").take(100), ("ab ".repeat(40)) to "ab".repeat(40))
        // The input is the assertion message, so a failure names its case.
        for ((message, logged) in cases) assertEquals(message, logged, Utils.standardizeLog(message))
    }
}
