/*
 * Checks the permission request's edge cases. With no activity started, it answers false and the
 * status stays notDetermined. A result forwarded twice for one request code reaches the callback
 * once. With the permission already granted, it answers true at once without asking the system
 * again.
 */
package com.zalsalio

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionRulesTest {
    @Test
    fun noActivityAnswersNoARepeatedResultIsIgnoredAndAGrantAnswersAtOnce() {
        startApi()
        ZalsaLio.initialize(app, "demo-app")
        val answers = mutableListOf<Boolean>()

        ZalsaLio.notifications.requestPermission { answers += it }
        assertEquals(listOf(false), answers)
        assertEquals("notDetermined", ZalsaLio.notifications.permissionStatus)

        // A started activity gives requestPermission somewhere to ask the system from.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZalsaLio.notifications.requestPermission { answers += it }
        val request = shadowOf(host).lastRequestedPermission
        PermissionRequestBridge.onRequestPermissionsResult(request.requestCode, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The second result for the same code returns false and leaves the answers unchanged.
        assertFalse(PermissionRequestBridge.onRequestPermissionsResult(request.requestCode, intArrayOf(PackageManager.PERMISSION_DENIED)))
        assertEquals(listOf(false, true), answers)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ZalsaLio.notifications.requestPermission { answers += it }
        assertEquals(listOf(false, true, true), answers)
        assertSame(request, shadowOf(host).lastRequestedPermission)
    }
}
