/*
 * Checks that every tag and alias call made after initialize, but before the install registers,
 * throws a platform exception and sends no request.
 */
package com.zalsalio

import com.zalsalio.errors.ZalsaLioPlatformException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagsBeforeRegistrationTest {
    @Test
    fun tagsAndAliasesBeforeTheInstallIsRegisteredThrowAndSendNothing() {
        val api = startApi()
        ZalsaLio.initialize(app, "demo-app")
        // Lets initialize's own requests finish first, so the baseline count leaves them out.
        api.awaitQuiet()
        val before = api.requests.size

        val calls = listOf<() -> Unit>(
            { ZalsaLio.user.addTags(mapOf("plan" to "pro")) },
            { ZalsaLio.user.addTags(listOf("vip")) },
            { ZalsaLio.user.removeTags(keys = listOf("plan")) },
            { ZalsaLio.user.addAliases(mapOf("crm" to "1")) },
            { ZalsaLio.user.removeAlias("crm") },
        )
        calls.forEach { assertThrows(ZalsaLioPlatformException::class.java) { it() } }
        api.awaitQuiet()
        // Comparing with an empty list prints any stray request when the assertion fails.
        assertEquals(emptyList<String>(), api.requestsSince(before))
    }
}
