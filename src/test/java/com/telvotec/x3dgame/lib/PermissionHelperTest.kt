/*
 * Robolectric tests of PermissionHelper's request flow. A request names its permissions and a
 * callback, and the platform's answer is delivered through onRequestPermissionsResult. A refused
 * permission on the necessary list leads to a dialog and the app settings screen, whose return
 * comes back through onActivityResult. The tests set granted permissions on the shadow application
 * before delivering results. The outcome is read from calledBack and from the dialogs and
 * activities the shadows record.
 */
package com.telvotec.x3dgame.lib

import android.Manifest
import android.app.Activity
import android.content.pm.PermissionInfo
import android.provider.Settings
import android.widget.TextView
import com.valraren.tienkiemphithien.AppHost
import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PermissionHelperTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    /**
     * Counts callback runs: 0 means the helper held the callback back, 1 that it ran once.
     */
    private var calledBack = 0

    /** A fresh process: the helper keeps its activity and its necessary list in static fields. */
    @Before
    fun newProcess() {
        // These names must match the helper's private fields exactly; after a rename,
        // getDeclaredField throws here before every test.
        PermissionHelper::class.java.getDeclaredField("mActivity").apply { isAccessible = true }.set(null, null)
        (PermissionHelper::class.java.getDeclaredField("permissionNecessaryList").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        AppHost.newProcess()
        // setup() drives the activity to resumed, so requests go to a live activity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun refusedNecessaryPermissionLeadsToTheSettingsAndGrantedOnesCallBack() {
        // The device's own definition of the permission, which names it in the dialog.
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = Manifest.permission.CAMERA
            packageName = "android"
            nonLocalizedLabel = "take pictures"
        })
        // Only the camera is necessary; the other two asked below are optional.
        PermissionHelper.addPermissionNecessaryList(arrayOf(Manifest.permission.CAMERA))
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        PermissionHelper.requestPermissions(activity, asked) { calledBack++ }
        // All three are asked in one request, in the given order.
        assertEquals(asked.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Storage allowed; the camera (necessary) and the microphone (optional) refused for good.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The results array is empty, so the outcome depends on the permission state set on the
        // shadow application, not on that array.
        PermissionHelper.onRequestPermissionsResult(100, asked, intArrayOf())
        // With a necessary permission refused, the callback is held back.
        assertEquals(0, calledBack)
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        // Checking with contains leaves the rest of the message's wording free.
        assertTrue(dialog.findViewById<TextView>(id("dialog_message")).text.contains("take pictures"))
        // The positive button starts the app's own details page in settings, for a result, with
        // this package in the data URI.
        AppHost.tap(dialog.findViewById(id("dialog_positive")))
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:" + activity.packageName, settings.intent.dataString)

        // The player turns the camera on there and comes back; the microphone is not needed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // RESULT_CANCELED, as when the player leaves settings with Back: only the camera's granted
        // state decides.
        PermissionHelper.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        // The refused optional microphone does not hold the callback back.
        assertEquals(1, calledBack)
    }

    @Test
    fun necessaryPermissionTheDeviceDoesNotDefineIsDroppedWithoutADialog() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The test registers no PermissionInfo for BODY_SENSORS, so the package manager has no
        // definition of it.
        PermissionHelper.addPermissionNecessaryList(arrayOf(Manifest.permission.BODY_SENSORS))
        PermissionHelper.requestPermissions(activity, arrayOf(Manifest.permission.BODY_SENSORS)) { calledBack++ }
        PermissionHelper.onRequestPermissionsResult(100, arrayOf(Manifest.permission.BODY_SENSORS), intArrayOf())
        // The undefined necessary permission is dropped: the callback runs once, and no dialog was
        // ever created.
        assertEquals(1, calledBack)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aRecreatedActivityAsksAndIsCalledBack() {
        // This callback belongs to the activity that is about to be replaced.
        PermissionHelper.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { calledBack++ }
        // The screen is rotated before the player answers: the new activity asks again.
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The second request takes over from the first one.
        PermissionHelper.requestPermissions(recreated, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { calledBack++ }
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(recreated).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // 0 is PackageManager.PERMISSION_GRANTED for the one permission asked.
        PermissionHelper.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        // Exactly 1 shows that the earlier callback was dropped rather than run as well.
        assertEquals(1, calledBack)
    }

    /**
     * Resolves a view id from its resource name in the app package; an unknown name gives 0.
     */
    private fun id(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)
}
