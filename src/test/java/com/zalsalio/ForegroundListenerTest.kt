/*
 * Checks that a foreground will-display listener gets the parsed notification, with unknown data
 * keys gathered into additionalData, and that preventDefault stops the post. After the listener is
 * removed, messages post again and it sees nothing more.
 */
package com.zalsalio

import androidx.lifecycle.Lifecycle.Event.ON_START
import com.zalsalio.models.ZalsaLioForegroundWillDisplayListener
import com.zalsalio.models.ZalsaLioNotification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForegroundListenerTest {
    @Test
    fun aForegroundListenerSeesTheNotificationAndMayPreventIt() {
        startApi()
        ZalsaLio.initialize(app, "demo-app")
        processEvent(ON_START)
        val seen = mutableListOf<ZalsaLioNotification>()
        val listener = ZalsaLioForegroundWillDisplayListener { event ->
            seen += event.notification
            event.preventDefault()
        }
        ZalsaLio.notifications.addForegroundWillDisplayListener(listener)

        deliver("msg-1", "title" to "Hi", "body" to "There", "launchUrl" to "https://example.com/a", "coupon" to "C1")
        // The expected value holds, in order, the id, title, body and launch URL, then two fields
        // this message leaves unset, then the extra data, where only coupon appears.
        assertEquals(
            listOf(ZalsaLioNotification("msg-1", "Hi", "There", "https://example.com/a", null, null, mapOf("coupon" to "C1"))),
            seen,
        )
        assertEquals(0, posted().size)

        ZalsaLio.notifications.removeForegroundWillDisplayListener(listener)
        deliver("msg-2", "title" to "Again")
        // With the default initialize, a foreground message posts once no listener prevents it.
        assertEquals(1, posted().size)
        assertEquals(1, seen.size)
    }
}
