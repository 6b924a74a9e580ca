/*
 * Checks that initialize trims the app id, sends it with the push config request, starts the
 * default FirebaseApp with the returned project id, and stores the sender id.
 */
package com.zalsalio

import com.google.firebase.FirebaseApp
import com.zalsalio.internal.ZalsalioStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun initializeFetchesAndCachesThePushConfigAndStartsThePushApp() {
        val api = startApi()
        // The spaces around the id must be trimmed before it is used or sent.
        ZalsaLio.initialize(app, " demo-app ")

        assertTrue(ZalsaLio.isInitialized)
        assertEquals("demo-app", ZalsaLio.appId)
        assertEquals("demo-app", api.requests.first { it.path == "/v1/config/push" }.appId)
        assertEquals("demo-project", FirebaseApp.getInstance().options.projectId)
        assertEquals("1234", ZalsalioStorage(app).readPushClientOptions()?.gcmSenderId)
    }
}
