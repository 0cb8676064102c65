/*
 * Tests Activity_Main, the start screen with an agreement checkbox and a chain of permission steps
 * that run on launch. First a PermissionDialog lists any dangerous permission not yet granted and
 * leads to the app details settings, then the runtime request. After that comes all-files access,
 * checked through the MANAGE_EXTERNAL_STORAGE app op, and finally drawing over other apps. Each
 * step is checked again when the activity resumes from settings, and a negative answer at any step
 * finishes the activity. When every check already passes, no dialog shows, and the agreement
 * toggle enables the start button that opens Activity_Connect.
 */
package com.brariro.ezmobileandroid

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.AppOpsManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.TextView

import app.activity.PermissionDialog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun sharedStorage() {
        // Gives each test an external storage directory named sdcard.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Sets this app's mode for the all-files access op: MODE_ALLOWED passes that step and
     * MODE_IGNORED makes the screen ask.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)

    private fun launch() = Robolectric.buildActivity(Activity_Main::class.java).setup()

    /**
     * The left compound drawable of agreeText is the check icon, and its resource id tells checked
     * from unchecked.
     */
    private fun checkIcon(main: Activity_Main) = shadowOf(main.binding.agreeText.compoundDrawables[0]).createdFromResId

    @Test
    fun agreementEnablesStartAndOpensConnect() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        val controller = launch()
        val main = controller.get()
        // every permission step passed without a dialog
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(main.binding.startButton.isEnabled)
        assertEquals(R.drawable.agree_chk, checkIcon(main))

        // Each tap toggles the agreement. On enables start and shows agree_chk_on, off reverts
        // both. The third tap leaves it on for the rotation.
        main.binding.agreeText.performClick()
        assertTrue(main.binding.startButton.isEnabled)
        assertEquals(R.drawable.agree_chk_on, checkIcon(main))
        main.binding.agreeText.performClick()
        assertFalse(main.binding.startButton.isEnabled)
        assertEquals(R.drawable.agree_chk, checkIcon(main))
        main.binding.agreeText.performClick()

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // The same instance after configurationChange shows the activity was not recreated, so the
        // checked state survives rotation.
        assertSame(main, controller.get())
        assertTrue(main.binding.startButton.isEnabled)
        assertEquals(R.drawable.agree_chk_on, checkIcon(main))

        main.binding.startButton.performClick()
        assertEquals(Activity_Connect::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Start also finishes the main screen.
        assertTrue(main.isFinishing)
    }

    @Test
    fun backAsksToQuit() {
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        val main = launch().get()
        main.onBackPressed()
        assertEquals(main.getString(R.string.dlg_text_quit), dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }

    /** Launches with a dangerous permission not granted: the PermissionDialog shows. */
    private fun launchWithoutStorageRead(): Pair<ActivityController<Activity_Main>, PermissionDialog> {
        // Registers READ_EXTERNAL_STORAGE as a dangerous permission with a label and leaves it
        // ungranted, so launching shows a PermissionDialog listing that label. All-files access is
        // off as well.
        shadowOf(app.packageManager).addPermissionInfo(PermissionInfo().apply {
            name = READ_EXTERNAL_STORAGE
            packageName = "android"
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
            nonLocalizedLabel = "read shared storage"
        })
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        return launch() to ShadowDialog.getLatestDialog() as PermissionDialog
    }

    @Test
    fun permissionDialogNoEndsTheApp() {
        val (controller, dialog) = launchWithoutStorageRead()
        // Cancel dismisses the dialog and finishes the activity without opening settings.
        dialog.findViewById<View>(R.id.permission_btn_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun permissionStepsRunInTurn() {
        val (controller, dialog) = launchWithoutStorageRead()
        val main = controller.get()
        assertEquals("read shared storage", dialog.findViewById<TextView>(R.id.permission_list_text).text.toString())
        dialog.findViewById<View>(R.id.permission_btn_ok).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)

        // back from the settings, still denied: the runtime request follows
        controller.pause().resume()
        idle()
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE), request.requestedPermissions)
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        // The result is delivered by hand after granting, because Robolectric does not answer the
        // request itself.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()

        // then all-files access
        assertEquals(main.getString(R.string.permission_02_text), dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(main).nextStartedActivity.action)
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        idle()

        // then drawing over other apps; back from its settings still not allowed, No ends the app
        assertEquals(main.getString(R.string.app_topmostdrawing_text), dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
        // Overlay permission is still off, so after resuming the dialog returns and its negative
        // button finishes the activity.
        controller.pause().resume()
        idle()
        clickDialog(BUTTON_NEGATIVE)
        assertTrue(main.isFinishing)
    }

    @Test
    fun allFilesStepNoEndsTheApp() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        ShadowSettings.setCanDrawOverlays(true)
        val controller = launch()
        // Only all-files access is missing. The first positive click opens its settings, and
        // because the op is still ignored on resume, the dialog shows again.
        clickDialog(BUTTON_POSITIVE)
        controller.pause().resume()
        idle()
        assertEquals(app.getString(R.string.permission_02_text), dialogMessage())
        clickDialog(BUTTON_NEGATIVE)
        assertTrue(controller.get().isFinishing)
    }
}
