/*
 * Checks that initializing with a different app id drops the stored subscriber id, external id and
 * subscription id. It also checks that initialize still succeeds from the cached push options when
 * the API can't be reached.
 */
package com.zalsalio

import com.zalsalio.internal.ZalsalioStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeRulesTest {
    @Test
    fun anotherAppIdClearsTheIdentityAndAnUnreachableApiFallsBackToTheCache() {
        val api = startApi(DEMO_APP, DEMO_APP.copy(appId = "second-app"))
        api.initializeAndRegister()
        ZalsaLio.login("user-1")
        // Read straight from storage, so the comparison after switching apps sees what was
        // persisted.
        val subscriptionId = ZalsalioStorage(app).subscriptionId

        ZalsaLio.initialize(app, "second-app")
        assertNull(ZalsaLio.user.subscriberId)
        assertNull(ZalsaLio.user.externalId)
        assertNotEquals(subscriptionId, ZalsalioStorage(app).subscriptionId)

        api.close()
        ZalsaLio.initialize(app, "second-app")
        assertTrue(ZalsaLio.isInitialized)
        // second-app is a copy of DEMO_APP, so the cached project id equals DEMO_APP's.
        assertEquals(DEMO_APP.projectId, ZalsalioStorage(app).readPushClientOptions()?.projectId)
    }
}
