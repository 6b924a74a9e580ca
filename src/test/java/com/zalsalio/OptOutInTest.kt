/*
 * Checks that optOut marks push as opted out at once, records one unsubscribe on the server and
 * turns off the subscription's push flag, and that optIn sets opted in again.
 */
package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptOutInTest {
    @Test
    fun optOutUnsubscribesPushAndOptInTurnsItBackOn() {
        val api = startApi()
        val record = api.subscribers.getValue(api.initializeAndRegister())

        ZalsaLio.optOut()
        assertFalse(ZalsaLio.pushSubscription.optedIn)
        api.awaitQuiet()
        // listOf(true) means exactly one unsubscribe was recorded.
        assertEquals(listOf(true), record.unsubscribes)
        assertFalse(api.subscriptions.values.single().pushEnabled)

        ZalsaLio.optIn()
        assertTrue(ZalsaLio.pushSubscription.optedIn)
    }
}
