/*
 * Turns a raw payload map into a ZalsaLioNotification. Extra data comes from a nested "data" map,
 * or else from the host bridge. The launch URL and action id each fall back to a second key.
 */
package com.zalsalio.internal

import com.zalsalio.models.ZalsaLioNotification

internal object NotificationPayloadMapper {
    fun toNotification(payload: Map<String, Any?>): ZalsaLioNotification {
        val dataRaw = payload["data"]
        val additional: Map<String, Any?> =
            when (dataRaw) {
                is Map<*, *> -> dataRaw.entries.filter { it.key != null }.associate { (k, v) ->
                    k.toString() to v
                }
                else -> ZalsalioHostBridge.extractHostAdditionalData(payload)
            }

        return ZalsaLioNotification(
            notificationId = ZalsalioSdk.extractZalsalioNotificationId(payload),
            title = payload["title"]?.toString(),
            body = payload["body"]?.toString(),
            launchUrl = payload["launchUrl"]?.toString() ?: payload["url"]?.toString(),
            imageUrl = payload["imageUrl"]?.toString(),
            actionId = payload["actionId"]?.toString() ?: payload["notifyActionId"]?.toString(),
            additionalData = additional,
        )
    }
}
