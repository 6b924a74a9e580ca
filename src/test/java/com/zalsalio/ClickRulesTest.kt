/*
 * Checks which taps count. The open activity opens and reports a tap only for an unused click
 * token. The host activity yields a click event only for the SDK's real launch intent, not for a
 * forged token or a plain intent from elsewhere.
 */
package com.zalsalio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.zalsalio.internal.ZalsalioNotificationOpenActivity
import com.zalsalio.models.ZalsaLioClickEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClickRulesTest {
    @Test
    fun onlyAFreshClickTokenOpensAndReportsATap() {
        val api = startApi()
        api.initializeAndRegister()
        installHostLauncher()
        val events = mutableListOf<ZalsaLioClickEvent>()
        ZalsaLio.notifications.addClickListener { events += it }

        deliver("msg-1", "title" to "Once", "launchUrl" to "https://example.com/once")
        val tapped = tap(posted().single())
        // Consumes the start caused by the first tap, so the later null check sees only starts
        // from the replays.
        shadowOf(app).nextStartedActivity
        // Waits until the first tap's report has reached the server.
        await { api.events.firstOrNull() }

        // The same tap again, then one without a token.
        Robolectric.buildActivity(ZalsalioNotificationOpenActivity::class.java, Intent(tapped)).setup()
        Robolectric.buildActivity(ZalsalioNotificationOpenActivity::class.java, Intent(tapped).apply {
            removeExtra("zalsalio_android_click_token")
        }).setup()
        assertNull(shadowOf(app).nextStartedActivity)
        api.awaitQuiet()
        // There is one report and one event, so neither replay counted.
        assertEquals(1, api.events.size)
        assertEquals(1, events.size)

        // The host app started with the SDK's launch intent, and with a forged one.
        deliver("msg-2", "title" to "Launch")
        tap(posted().single())
        val launch = shadowOf(app).nextStartedActivity
        // This copies the real launch with its token replaced. If it were accepted, the title
        // "Forged" would show up in the events.
        val forged = Intent(launch).putExtra("zalsalio_android_click_token", "forged").putExtra("title", "Forged")
        Robolectric.buildActivity(Activity::class.java, forged).setup()
        Robolectric.buildActivity(Activity::class.java, launch).setup()
        // Another app starting the host with a link and no click token.
        val plain = Intent().putExtra("launchUrl", "https://example.com/other").putExtra("title", "Other")
        Robolectric.buildActivity(Activity::class.java, plain).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // None of these intents started another activity, such as a browser for the plain intent's
        // launchUrl.
        assertNull(shadowOf(app).nextStartedActivity)
        // "Forged" and "Other" are missing, so only the genuine launch produced the second event.
        assertEquals(listOf("Once", "Launch"), events.map { it.notification.title })
    }
}
