package com.zalsalio

import com.zalsalio.internal.ZalsalioStorage
import com.zalsalio.stubs.ZalsalioApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenRulesTest {
    @Test
    fun aTokenWhileOptedOutOnlyHeartbeatsAndATokenInUseIsCleared() {
        val api = startApi()
        val subscriberId = api.initializeAndRegister()
        ZalsaLio.optOut()
        api.awaitQuiet()

        val before = api.requests.size
        messagingService().onNewToken("fcm-token-2")
        api.awaitQuiet()
        // Exactly one request, so no subscriber or subscription write happens while opted out.
        assertEquals(listOf("POST /v1/subscribers/$subscriberId/heartbeat"), api.requestsSince(before))
        assertEquals("fcm-token-2", api.subscribers.getValue(subscriberId).heartbeats.last().getString("token"))

        // Another install holds this token.
        api.subscriptions["other"] = ZalsalioApiStandIn.Subscription("other", subscriberId, "push")
            .apply { token = "fcm-token-3" }
        ZalsaLio.optIn()
        messagingService().onNewToken("fcm-token-3")
        api.awaitQuiet()
        assertNull(ZalsalioStorage(app).pushToken)
    }
}
