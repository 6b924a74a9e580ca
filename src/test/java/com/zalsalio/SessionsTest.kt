/*
 * Checks session timing on the looper's clock. Coming to the foreground starts a session. Going to
 * the background ends it only once a grace period passes with no return, and flushSessionEnd ends
 * the open session at once.
 */
package com.zalsalio

import android.os.Looper
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import com.zalsalio.internal.ZalsalioSdk
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK's classes are instrumented, so that its clock is the looper's. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalsalio.internal"])
class SessionsTest {
    private fun elapse(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun theForegroundStartsASessionAndTheBackgroundEndsItAfterTheGrace() {
        val api = startApi()
        val record = api.subscribers.getValue(api.initializeAndRegister())

        processEvent(ON_START)
        elapse(5)
        processEvent(ON_STOP)
        elapse(10)
        processEvent(ON_START) // back within the grace: the same session
        elapse(5)
        processEvent(ON_STOP)
        // The first session's 20 seconds run from its start to its last ON_STOP, 5 + 10 + 5, and
        // the 31 seconds after that are not counted.
        elapse(31)
        processEvent(ON_START)
        elapse(3)
        ZalsalioSdk.getInstance(app).flushSessionEnd()
        api.awaitQuiet()

        // optString returns "" for a start event with no durationSeconds, so starts appear as
        // plain "start".
        val sessions = record.sessions.map { it.getString("type") + it.optString("durationSeconds") }
        assertEquals(listOf("start", "end20", "start", "end3"), sessions)
        assertEquals(3, record.heartbeats.size)
    }
}
