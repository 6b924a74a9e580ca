package com.zalsalio

import com.zalsalio.errors.ZalsaLioNotInitializedException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs in a fresh process, before anything initializes the SDK. */
@RunWith(RobolectricTestRunner::class)
class ZalsaLioBeforeInitializeTest {
    @Test
    fun blankAppIdIsRejectedAndCallsBeforeInitializeThrow() {
        val app = RuntimeEnvironment.getApplication()
        assertThrows(IllegalArgumentException::class.java) { ZalsaLio.initialize(app, "   ") }
        assertFalse(ZalsaLio.isInitialized)
        assertThrows(ZalsaLioNotInitializedException::class.java) { ZalsaLio.login("user-1") }
    }
}
