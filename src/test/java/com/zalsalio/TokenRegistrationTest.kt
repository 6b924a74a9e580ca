package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenRegistrationTest {
    @Test
    fun aNewTokenRegistersTheInstall() {
        val api = startApi()
        ZalsaLio.initialize(app, "demo-app")
        val before = api.requests.size
        messagingService().onNewToken("fcm-token-1")
        val subscriberId = await { ZalsaLio.user.subscriberId }
        api.awaitQuiet()

        // Config fetches are filtered out, so only the two registration calls and their order
        // (subscriber before subscription) are checked.
        assertEquals(
            listOf("POST /v1/subscribers", "POST /v1/subscriptions"),
            api.requestsSince(before).filter { !it.endsWith("config/push") },
        )
        // single() also fails if one token created more than one subscription.
        val subscription = api.subscriptions.values.single()
        assertEquals(subscriberId, subscription.subscriberId)
        assertEquals("fcm-token-1", subscription.token)
        assertTrue(subscription.pushEnabled)
        assertEquals(subscriberId, ZalsaLio.pushSubscription.subscriberId)
        assertTrue(ZalsaLio.pushSubscription.optedIn)
        // The refreshed value must equal the one the SDK already holds.
        assertEquals(ZalsaLio.pushSubscription, ZalsaLio.refreshPushSubscription())
    }
}
