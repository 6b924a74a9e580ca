/*
 * Handles a tray tap or a button tap as a transparent step. It checks and consumes the click token
 * from the intent, rebuilds the payload from the extras without the internal control keys, and
 * passes it with the notification id to ZalsalioClickProcessor, then closes itself.
 */
package com.zalsalio.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Tap trampoline for tray notifications.
 *
 * Validates the one-time click token, then hands the payload to [ZalsalioClickProcessor]
 * and finishes immediately.
 */
internal class ZalsalioNotificationOpenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatch(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        dispatch(intent)
    }

    private fun dispatch(intent: Intent?) {
        try {
            handleClick(intent)
        } finally {
            // finish runs in finally, so the activity closes even after an early return or an
            // exception from handling.
            finish()
            clearCloseTransition()
        }
    }

    private fun handleClick(intent: Intent?) {
        val source = intent ?: return
        val extras = source.extras ?: return

        val sdk = ZalsalioSdk.getInstance(applicationContext)
        val token = extras.getString(ZalsalioHostBridge.EXTRA_CLICK_TOKEN)
        // The token is consumed before the payload is read, so a reused or missing token stops
        // here and nothing reaches ZalsalioClickProcessor.
        if (!ZalsalioClickTokens.consume(applicationContext, token)) {
            sdk.log("warn", "invalid click token")
            return
        }

        // Int.MIN_VALUE marks an absent id and is passed on as null.
        val notificationId = extras.getInt(ZalsalioHostBridge.EXTRA_NOTIFICATION_ID, Int.MIN_VALUE)

        val payload = readPayload(extras)
        ZalsalioClickProcessor.handle(
            this,
            payload,
            if (notificationId == Int.MIN_VALUE) null else notificationId,
        )
    }

    private fun readPayload(extras: Bundle): Map<String, Any?> {
        val map = hashMapOf<String, Any?>()
        for (key in extras.keySet()) {
            // Internal control keys are not part of the payload.
            if (key == ZalsalioHostBridge.EXTRA_CLICK_TOKEN ||
                key == ZalsalioHostBridge.EXTRA_ZALSALIO_CLICK ||
                key == ZalsalioHostBridge.EXTRA_NOTIFICATION_ID
            ) {
                continue
            }
            map[key] = ZalsalioHostBridge.sanitizeForChannel(extras.getExtraValue(key))
        }
        // "data" is rebuilt from the sanitized map, because putExtrasFromPayload never copies a
        // "data" extra.
        map["data"] = ZalsalioHostBridge.extractHostAdditionalData(map)
        return map
    }
}
