/*
 * Checks what a tap does. It cancels the notification, opens its launch URL in a browser with
 * https added to a bare host, and reports a clicked event with the subscriber id. With no URL, it
 * starts the app's launcher with a click flag and the message's extras. A button tap starts the
 * launcher even when a URL is set and reports buttonClicked with the button's id.
 */
package com.zalsalio

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapTest {
    @Test
    fun aTapCancelsTheNotificationReportsItAndOpensItsLinkOrTheApp() {
        val api = startApi()
        val subscriberId = api.initializeAndRegister()
        installHostLauncher()

        deliver("msg-1", "title" to "Sale", "launchUrl" to "example.com/sale")
        tap(posted().single())
        assertEquals(0, posted().size)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The URL was sent as example.com/sale, with no scheme, and https was put in front.
        assertEquals("https://example.com/sale", browser.dataString)
        val clicked = await { api.events.firstOrNull() }
        assertEquals("msg-1", clicked.notificationId)
        assertEquals(listOf("clicked", subscriberId), listOf(clicked.body.getString("type"), clicked.body.getString("subscriberId")))

        deliver("msg-2", "title" to "News")
        tap(posted().single())
        val appLaunch = shadowOf(app).nextStartedActivity
        assertTrue(appLaunch.hasCategory(Intent.CATEGORY_LAUNCHER))
        // The boolean extra marks this start as coming from a tap.
        assertTrue(appLaunch.getBooleanExtra("zalsalio_android_click", false))
        assertEquals("News", appLaunch.getStringExtra("title"))

        deliver("msg-3", "title" to "Vote", "launchUrl" to "https://example.com/vote", "androidButtons" to """[{"id":"yes","label":"Yes"}]""")
        tap(posted().single(), button = 0)
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_LAUNCHER))
        val button = await { api.events.firstOrNull { it.notificationId == "msg-3" } }
        assertEquals(listOf("buttonClicked", "yes"), listOf(button.body.getString("type"), button.body.getString("buttonId")))
    }
}
