/*
 * Checks how many requests one tag update makes for each failing status: 408 and 503 failing twice
 * succeed on the third try, 429 failing three times gives up after three, and a 404 is tried once.
 */
package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiRetryTest {
    @Test
    fun timeoutsRateLimitsAndServerErrorsAreRetriedUpToThreeAttempts() {
        val api = startApi()
        val subscriberId = api.initializeAndRegister()
        val record = api.subscribers.getValue(subscriberId)

        // Counts only the requests logged after this call starts, so earlier traffic is not
        // included.
        fun attempts(status: Int, failures: Int, tag: String): Int {
            val before = api.requests.size
            api.failNext(status, failures)
            ZalsaLio.user.addTags(mapOf(tag to "1"))
            api.awaitQuiet()
            return api.requestsSince(before).size
        }
        assertEquals(3, attempts(408, 2, "a"))
        assertEquals(3, attempts(503, 2, "b"))
        assertEquals(3, attempts(429, 3, "c"))
        // Tag "c" never landed, because all three of its attempts failed.
        assertEquals(setOf("a", "b"), record.tags.keys)

        api.subscribers.remove(subscriberId)
        assertEquals(1, attempts(404, 0, "d"))
    }
}
