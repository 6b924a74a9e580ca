package com.zalsalio

import android.os.Looper
import com.zalsalio.models.ZalsaLioClickEvent
import com.zalsalio.models.ZalsaLioClickListener
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK's classes are instrumented, so that its clock is the looper's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalsalio.internal"])
class ClickKeptTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aTapWithNoListenerIsKeptForADayUntilOneIsAdded() {
        startApi()
        val events = mutableListOf<ZalsaLioClickEvent>()
        val listener = ZalsaLioClickListener { events += it }

        // Tapped before the app initialized the SDK.
        deliver("msg-1", "title" to "Early", "launchUrl" to "https://example.com/early")
        tap(posted().single())
        ZalsaLio.initialize(app, "demo-app")
        idle()
        ZalsaLio.notifications.addClickListener(listener)
        idle()
        assertEquals(listOf("Early"), events.map { it.notification.title })

        // Tapped while no listener was there, and kept for longer than a day.
        ZalsaLio.notifications.removeClickListener(listener)
        deliver("msg-2", "title" to "Stale", "launchUrl" to "https://example.com/stale")
        tap(posted().single())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25))
        ZalsaLio.notifications.addClickListener(listener)
        idle()
        assertEquals(1, events.size)
    }
}
