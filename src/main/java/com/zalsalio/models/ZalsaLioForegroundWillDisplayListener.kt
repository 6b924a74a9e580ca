package com.zalsalio.models

/**
 * Receives a [ZalsaLioForegroundWillDisplayEvent] before a push is shown while the app is in the
 * foreground. The event carries the [ZalsaLioNotification] so app code can
 * react or call `preventDefault()` to suppress the system notification.
 */
fun interface ZalsaLioForegroundWillDisplayListener {
    /**
     * Suppression works only if preventDefault is called before this method returns.
     */
    fun onForegroundWillDisplay(event: ZalsaLioForegroundWillDisplayEvent)
}
