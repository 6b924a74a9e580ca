/*
 * Checks that a registered click listener gets one event per tap, carrying the message id and the
 * message's extra data fields, and gets no more events once it is removed.
 */
package com.zalsalio

import android.app.Activity
import android.os.Looper
import com.zalsalio.models.ZalsaLioClickEvent
import com.zalsalio.models.ZalsaLioClickListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClickListenerTest {
    /** The user taps the notification, and the system starts the host app with the SDK's launch intent. */
    private fun tapIntoTheApp(id: String) {
        deliver(id, "title" to "Offer", "coupon" to "C-$id")
        tap(posted().single())
        // The intent the SDK started after the tap is handed to a plain Activity, standing in the
        // host app's place.
        Robolectric.buildActivity(Activity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Runs what the main looper has queued before the caller checks the events.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aClickListenerReceivesTheTappedNotificationUntilRemoved() {
        startApi()
        ZalsaLio.initialize(app, "demo-app")
        installHostLauncher()
        val events = mutableListOf<ZalsaLioClickEvent>()
        val listener = ZalsaLioClickListener { events += it }
        ZalsaLio.notifications.addClickListener(listener)

        tapIntoTheApp("msg-1")
        assertEquals(listOf("msg-1"), events.map { it.notification.notificationId })
        // Only "coupon" lands in additionalData. The "title" that was also sent does not.
        assertEquals(mapOf("coupon" to "C-msg-1"), events.single().notification.additionalData)

        ZalsaLio.notifications.removeClickListener(listener)
        tapIntoTheApp("msg-2")
        assertEquals(1, events.size)
    }
}
