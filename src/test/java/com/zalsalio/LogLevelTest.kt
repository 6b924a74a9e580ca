/*
 * Checks the log level. At the default WARN, errors appear and verbose lines don't. At VERBOSE,
 * login lines appear with the URL's host masked as [host]. At NONE, nothing more is written.
 */
package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogLevelTest {
    /**
     * Returns the messages logged under the tag "ZalsaLio", as captured by Robolectric's
     * ShadowLog.
     */
    private fun lines() = ShadowLog.getLogsForTag("ZalsaLio").map { it.msg }

    @Test
    fun theLogLevelDecidesWhichLinesAreWrittenAndUrlsAreMasked() {
        val api = startApi()
        api.initializeAndRegister()
        // At the default WARN, errors are written and verbose lines are not.
        assertTrue(lines().any { it.startsWith("Push registration failed") })
        assertTrue(lines().none { it == "user synced" })

        ZalsaLio.debug.logLevel = ZalsaLioLogLevel.VERBOSE
        ZalsaLio.login("https://id.example/users/7")
        assertTrue(lines().any { it.startsWith("login ok externalId=[host] ") })
        assertTrue(lines().none { it.contains("id.example") })

        ZalsaLio.debug.logLevel = ZalsaLioLogLevel.NONE
        // The count is taken after switching to NONE, so the login that follows must add no line.
        val written = lines().size
        ZalsaLio.login("user-8")
        assertEquals(written, lines().size)
    }
}
