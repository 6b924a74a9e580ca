package com.zalsalio.models

/**
 * The ZalsaLio-resolved notification payload handed to notification listeners.
 *
 * @property notificationId The unique ZalsaLio notification id, if present.
 * @property title The notification title.
 * @property body The notification body.
 * @property launchUrl Optional url to open on click.
 * @property imageUrl Optional image url for rich display.
 * @property actionId The id of the action button tapped, if this is an action click.
 * @property additionalData Application-defined key/value payload.
 */
data class ZalsaLioNotification(
    val notificationId: String?,
    val title: String?,
    val body: String?,
    val launchUrl: String?,
    val imageUrl: String?,
    val actionId: String?,
    val additionalData: Map<String, Any?>,
)
