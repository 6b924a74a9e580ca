/*
 * Checks that email, name and phone set on the user read back at once and, after the requests
 * settle, appear on the server's subscriber record.
 */
package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Test
    fun emailNameAndPhoneAreStoredAndSent() {
        val api = startApi()
        val subscriberId = api.initializeAndRegister()

        ZalsaLio.user.setEmail("ada@example.com")
        ZalsaLio.user.setName("Ada")
        ZalsaLio.user.setPhone("+15550100")
        assertEquals(listOf("ada@example.com", "Ada", "+15550100"), listOf(ZalsaLio.user.email, ZalsaLio.user.name, ZalsaLio.user.phone))

        // The values were readable locally before this point, and the server record is read only
        // after awaitQuiet.
        api.awaitQuiet()
        val record = api.subscribers.getValue(subscriberId)
        assertEquals(listOf("ada@example.com", "Ada", "+15550100"), listOf(record.email, record.name, record.phone))
    }
}
