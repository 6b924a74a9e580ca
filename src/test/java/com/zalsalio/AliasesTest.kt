/*
 * Checks that aliases added in one call and then removed one at a time leave only the untouched
 * alias on the server's subscriber record, even for keys holding a space or a slash.
 */
package com.zalsalio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AliasesTest {
    @Test
    fun aliasesAreAddedAndRemovedOnTheServer() {
        val api = startApi()
        val record = api.subscribers.getValue(api.initializeAndRegister())

        ZalsaLio.user.addAliases(mapOf("crm id" to "c-1", "shop/user" to "s-1", "erp" to "e-1"))
        ZalsaLio.user.removeAlias("crm id")
        ZalsaLio.user.removeAlias("shop/user")
        api.awaitQuiet()

        // Both removed keys, "crm id" and "shop/user", must be gone from the record as map keys,
        // with nothing else left but "erp".
        assertEquals(mapOf("erp" to "e-1"), record.aliases)
    }
}
