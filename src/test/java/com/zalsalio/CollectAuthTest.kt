/*
 * Checks that initialize throws a collect-auth exception whose code matches the cause, for an
 * unknown app id, a malformed one and a disabled app, and that the SDK stays uninitialized each
 * time.
 */
package com.zalsalio

import com.zalsalio.errors.ZalsaLioCollectAuthException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectAuthTest {
    @Test
    fun unknownMalformedAndDisabledAppsFailInitializeWithTheirCode() {
        // Only off-app is registered, and it is disabled. The other two ids are unknown to the
        // server.
        val api = startApi(DEMO_APP.copy(appId = "off-app", enabled = false))
        val checks = mapOf<String, (ZalsaLioCollectAuthException) -> Boolean>(
            "missing-app" to { it.isAppNotFound() },
            "not an id!" to { it.isInvalidAppId() },
            "off-app" to { it.isAppDisabled() },
        )
        for ((appId, hasCode) in checks) {
            val before = api.requests.size
            val error = assertThrows(ZalsaLioCollectAuthException::class.java) { ZalsaLio.initialize(app, appId) }
            // The app id is passed as the assertion message, so a failure names its case.
            assertTrue(appId, hasCode(error))
            assertFalse(ZalsaLio.isInitialized)
            // A 4xx answer is not retried.
            assertEquals(listOf("GET /v1/config/push"), api.requestsSince(before))
        }
    }
}
