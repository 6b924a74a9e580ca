/*
 * Checks, before anything initializes the SDK, that a whitespace-only app id throws
 * IllegalArgumentException and leaves the SDK uninitialized. It then checks that each listed call
 * on the SDK and its user throws ZalsaLioNotInitializedException, while reading pushSubscription
 * gives no subscriber and not opted in.
 */
package com.zalsalio

import com.zalsalio.errors.ZalsaLioNotInitializedException
import com.zalsalio.models.ZalsaLioPushSubscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in a fresh process, before anything initializes the SDK. */
@RunWith(RobolectricTestRunner::class)
class ZalsaLioBeforeInitializeTest {
    @Test
    fun blankAppIdIsRejectedAndCallsBeforeInitializeThrow() {
        assertThrows(IllegalArgumentException::class.java) { ZalsaLio.initialize(app, "   ") }
        assertFalse(ZalsaLio.isInitialized)

        val calls = listOf<() -> Unit>(
            { ZalsaLio.login("user-1") },
            { ZalsaLio.logout() },
            { ZalsaLio.optIn() },
            { ZalsaLio.optOut() },
            { ZalsaLio.refreshPushSubscription() },
            { ZalsaLio.user.setEmail("a@example.com") },
            { ZalsaLio.user.addTags(mapOf("plan" to "pro")) },
            { ZalsaLio.user.addAliases(mapOf("crm" to "1")) },
        )
        // The first call that returns normally or throws another type fails the test.
        calls.forEach { assertThrows(ZalsaLioNotInitializedException::class.java) { it() } }
        // Unlike the calls above, this property read answers a default instead of throwing.
        assertEquals(ZalsaLioPushSubscription(null, false), ZalsaLio.pushSubscription)
    }
}
