/*
 * Checks that login trims the external id and sets it locally and on the server's subscriber. It
 * also checks that logout clears it and moves the subscription to a new subscriber with no
 * external id.
 */
package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginLogoutTest {
    @Test
    fun loginLinksTheExternalIdAndLogoutMovesToANewSubscriber() {
        val api = startApi()
        val subscriberId = api.initializeAndRegister()

        ZalsaLio.login("  user-9 ")
        assertEquals("user-9", ZalsaLio.user.externalId)
        assertEquals("user-9", api.subscribers.getValue(subscriberId).externalId)

        ZalsaLio.logout()
        assertNull(ZalsaLio.user.externalId)
        val anonymous = ZalsaLio.user.subscriberId
        assertNotEquals(subscriberId, anonymous)
        // Using single() also checks that logout didn't leave a second subscription behind.
        assertEquals(anonymous, api.subscriptions.values.single().subscriberId)
        assertNull(api.subscribers.getValue(anonymous!!).externalId)
    }
}
