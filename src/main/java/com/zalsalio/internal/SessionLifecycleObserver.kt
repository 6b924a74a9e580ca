/*
 * Mirrors app start and stop onto the SDK. Each callback first sets the foreground flag whether or
 * not session tracking is on, then signals resume or pause only when session lifecycle tracking is
 * enabled.
 */
package com.zalsalio.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Forwards lifecycle start/stop events to the SDK's foreground state and session tracking.
 */
internal class SessionLifecycleObserver(
    private val sdk: ZalsalioSdk,
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        sdk.isInForeground = true
        if (sdk.sessionLifecycleEnabled) {
            sdk.appResumed()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        sdk.isInForeground = false
        if (sdk.sessionLifecycleEnabled) {
            sdk.appPaused()
        }
    }
}
