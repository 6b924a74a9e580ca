/*
 * Checks that a blank login sends no request, and that a login the server rejects throws and keeps
 * the previous external id.
 */
package com.zalsalio

import com.zalsalio.errors.ZalsaLioPlatformException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    @Test
    fun aBlankLoginSendsNothingAndARejectedLoginKeepsTheOldExternalId() {
        val api = startApi()
        api.initializeAndRegister()
        ZalsaLio.login("user-1")

        val before = api.requests.size
        ZalsaLio.login("   ")
        assertEquals(before, api.requests.size)

        // Only one failure is queued, so the throw that follows shows this 400 is not retried.
        api.failNext(400, 1)
        assertThrows(ZalsaLioPlatformException::class.java) { ZalsaLio.login("user-2") }
        assertEquals("user-1", ZalsaLio.user.externalId)
    }
}
