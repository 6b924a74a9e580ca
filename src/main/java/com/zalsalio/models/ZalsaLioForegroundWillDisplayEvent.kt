package com.zalsalio.models

/**
 * Delivered to [ZalsaLioForegroundWillDisplayListener] before ZalsaLio shows a push while the
 * app is in the foreground. Call [preventDefault] to suppress the notification.
 */
class ZalsaLioForegroundWillDisplayEvent internal constructor(
    val notification: ZalsaLioNotification,
) {
    /**
     * Volatile so a preventDefault call made on one thread is seen when another thread reads
     * isPrevented.
     */
    @Volatile
    private var prevented: Boolean = false

    /** Suppress the default system notification for this message. */
    fun preventDefault() {
        // One-way flag: once set it is never cleared, so repeated calls are harmless.
        prevented = true
    }

    /** Internal: whether [preventDefault] has been called. */
    internal fun isPrevented(): Boolean = prevented
}
