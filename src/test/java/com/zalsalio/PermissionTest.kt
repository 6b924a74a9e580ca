/*
 * Checks the whole permission path. The SDK asks for POST_NOTIFICATIONS from the started activity,
 * and a denial forwarded through PermissionRequestBridge reaches the callback, sets the status to
 * denied and opts push out. A later request opens the app's notification settings and answers
 * false. Once granted, a request answers true and opts push back in.
 */
package com.zalsalio

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    @Test
    fun theForwardedAnswerReachesTheCallbackAndTheSdk() {
        val api = startApi()
        api.initializeAndRegister()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        assertEquals("notDetermined", ZalsaLio.notifications.permissionStatus)

        ZalsaLio.notifications.requestPermission { answers += it }
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Forwards the result by hand, in the host activity's place.
        PermissionRequestBridge.onRequestPermissionsResult(request.requestCode, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(false), answers)
        assertEquals("denied", ZalsaLio.notifications.permissionStatus)
        assertFalse(ZalsaLio.pushSubscription.optedIn)

        // The system no longer prompts: the app's notification settings open instead.
        ZalsaLio.notifications.requestPermission { answers += it }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Opening the settings answers false right away rather than waiting for the user.
        assertEquals(listOf(false, false), answers)

        // The user allowed notifications there.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This request sees the grant and answers true without a prompt.
        ZalsaLio.notifications.requestPermission { answers += it }
        assertEquals(listOf(false, false, true), answers)
        assertEquals("granted", ZalsaLio.notifications.permissionStatus)
        assertTrue(ZalsaLio.pushSubscription.optedIn)
    }
}
