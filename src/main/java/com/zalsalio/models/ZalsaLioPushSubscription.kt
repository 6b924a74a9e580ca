package com.zalsalio.models

/**
 * A snapshot of the push subscription — the device's ZalsaLio subscriber id and
 * whether the user is opted in to receive pushes.
 *
 * @property subscriberId The ZalsaLio subscriber id for the device, or `null` if
 * the device has not yet registered for push.
 * @property optedIn `true` when the user is opted in to receive pushes.
 */
data class ZalsaLioPushSubscription(
    val subscriberId: String?,
    val optedIn: Boolean,
) {
    /** `true` when the device is registered (has a non-blank subscriber id). */
    val isRegistered: Boolean get() = !subscriberId.isNullOrBlank()
}
