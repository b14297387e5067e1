/*
 * Robolectric tests of NotchScreenAdjustHelper. One fakes a manufacturer and a system property and
 * checks how notch presence and size are reported before and after the activity's window is
 * attached. The other maps padded brand strings to the helper's brand codes. Build values and
 * system properties are overridden through Robolectric shadows.
 */
package com.telvotec.x3dgame.lib

import android.app.Activity
import android.provider.Settings
import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

class NotchScreenAdjustHelperTest : AppTest() {
    @Test
    fun notchOfAXiaomiPhoneIsTheStatusBarHeightUntilTheWindowSaysOtherwise() {
        // Both overrides are in place before the activity exists, so every helper call in this
        // test sees them.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowSystemProperties.override("ro.miui.notch", "1")
        // From onCreate, before the window is attached, the vendor's own setting decides.
        val start = Robolectric.buildActivity(Activity::class.java).create()
        val activity = start.get()
        assertTrue(NotchScreenAdjustHelper.hasNotchScreen(activity))
        // The expected size comes from the platform's own status_bar_height dimension, so the
        // check holds whatever value the test resources give it.
        val statusBar = activity.resources.getDimensionPixelSize(activity.resources.getIdentifier("status_bar_height", "dimen", "android"))
        // A zero height would make the later comparison with 0 prove nothing.
        assertTrue(statusBar > 0)
        assertEquals(statusBar, NotchScreenAdjustHelper.getNotchSize(activity))
        // The user's "hide the notch" display setting.
        Settings.Global.putInt(activity.contentResolver, "force_black", 1)
        // With that setting on, the size drops to 0.
        assertEquals(0, NotchScreenAdjustHelper.getNotchSize(activity))
        // Once attached, the window's insets (here without a display cutout) decide.
        start.start().resume().visible()
        // The answer is now false, although the property set above still says 1.
        assertFalse(NotchScreenAdjustHelper.hasNotchScreen(activity))
    }

    @Test
    fun deviceBrandCodes() {
        val codes = listOf("HUAWEI", "honor", "OPPO", "vivo", "Xiaomi", "samsung").map {
            // Each brand is padded with spaces, so the expected codes come out only if surrounding
            // whitespace is ignored.
            ShadowBuild.setBrand(" $it ")
            NotchScreenAdjustHelper.getDeviceBrand()
        }
        // The first two brands share one code, and the last brand, which has no code of its own,
        // yields 0.
        assertEquals(listOf(NotchScreenAdjustHelper.DEVICE_BRAND_HUAWEI, NotchScreenAdjustHelper.DEVICE_BRAND_HUAWEI,
                NotchScreenAdjustHelper.DEVICE_BRAND_OPPO, NotchScreenAdjustHelper.DEVICE_BRAND_VIVO,
                NotchScreenAdjustHelper.DEVICE_BRAND_XIAOMI, 0), codes)
    }
}
