package com.zalsalio.models

/**
 * Payload dispatched to [ZalsaLioClickListener] when the user taps a notification.
 */
data class ZalsaLioClickEvent(
    val notification: ZalsaLioNotification,
)
