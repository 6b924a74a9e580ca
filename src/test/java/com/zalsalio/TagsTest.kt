/*
 * Checks that key-value tags and value-only tags are kept apart on the server, each kind being
 * added and removed through its own call.
 */
package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagsTest {
    @Test
    fun tagsAreAddedAndRemovedOnTheServer() {
        val api = startApi()
        val record = api.subscribers.getValue(api.initializeAndRegister())

        ZalsaLio.user.addTags(mapOf("plan" to "pro", "tier" to "2"))
        ZalsaLio.user.addTags(listOf("vip", "beta"))
        ZalsaLio.user.removeTags(keys = listOf("tier"))
        ZalsaLio.user.removeTags(values = listOf("beta"))
        api.awaitQuiet()

        assertEquals(mapOf("plan" to "pro"), record.tags)
        // Value-only tags land in tagValues, never in tags.
        assertEquals(setOf("vip"), record.tagValues)
    }
}
