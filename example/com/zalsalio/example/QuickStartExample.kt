/*
 * The README's Quick Start, run as an app runs it, under Robolectric. The ZalsaLio API is the
 * in-process stand-in from stubs/; FCM's part (handing the app a token, then a message) is a call
 * on the SDK's messaging service, and the user's tap is the posted notification's PendingIntent.
 * Run it with: mvn -B test -Dtest=QuickStartExample
 */
package com.zalsalio.example

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.zalsalio.ZalsaLio
import com.zalsalio.ZalsaLioLogLevel
import com.zalsalio.internal.ZalsalioMessagingService
import com.zalsalio.internal.ZalsalioNotificationOpenActivity
import com.zalsalio.models.ZalsaLioClickEvent
import com.zalsalio.stubs.ZalsalioApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickStartExample {
    @Test
    fun quickStart() {
        val api = ZalsalioApiStandIn(
            ZalsalioApiStandIn.App("demo-app", "demo-api-key", "1:1234:android:demo", "demo-project", "1234"),
        )
        System.setProperty("zalsalio.apiBaseUrl", api.baseUrl)
        val app = RuntimeEnvironment.getApplication()

        // 1. Initialize the SDK, 2. set the logging level.
        ZalsaLio.initialize(app, "demo-app")
        ZalsaLio.debug.logLevel = ZalsaLioLogLevel.VERBOSE

        // FCM hands the app its token.
        val service = Robolectric.buildService(ZalsalioMessagingService::class.java).create().get()
        service.onNewToken("fcm-token-demo")
        println("Registered subscriber: ${await { ZalsaLio.user.subscriberId }}")

        // 3. Identify the user, and describe them.
        ZalsaLio.login("user-123")
        ZalsaLio.user.setEmail("ada@example.com")
        ZalsaLio.user.addTags(mapOf("plan" to "pro"))
        val record = await {
            api.subscribers.values.firstOrNull { it.externalId == "user-123" && it.email != null && it.tags.isNotEmpty() }
        }
        println("Stand-in record: id=${record.id} externalId=${record.externalId} email=${record.email} tags=${record.tags}")

        // A push arrives; the user taps it.
        var clicked: ZalsaLioClickEvent? = null
        ZalsaLio.notifications.addClickListener { clicked = it }
        service.onMessageReceived(
            RemoteMessage.Builder("1234@fcm.googleapis.com")
                .setMessageId("msg-1")
                .addData("title", "Welcome")
                .addData("body", "Your pro plan is ready")
                .addData("launchUrl", "example.com/welcome")
                .addData("coupon", "SPRING")
                .build(),
        )
        val posted = await { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull() }
        println("Posted notification: ${posted.extras.getString(Notification.EXTRA_TITLE)} / ${posted.extras.getString(Notification.EXTRA_TEXT)}")

        Robolectric.buildActivity(ZalsalioNotificationOpenActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup()
        println("Click event: ${await { clicked }.notification}")
        println("Opened: ${shadowOf(app).nextStartedActivity?.data}")
        println("Engagement stored: ${await { api.events.firstOrNull() }}")
        api.close()
    }

    /** Runs the main looper and polls until [value] is there, for up to 10 seconds. */
    private fun <T> await(value: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(100)
        }
        error("timed out")
    }
}
