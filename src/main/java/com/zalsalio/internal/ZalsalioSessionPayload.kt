/*
 * Builds session lifecycle request bodies holding the type and subscription id, plus an optional
 * duration. Both build and durationSeconds clamp durations to 0..86,400 seconds.
 */
package com.zalsalio.internal

import org.json.JSONObject

/**
 * Builds JSON bodies for backend session lifecycle calls.
 */
internal object ZalsalioSessionPayload {
    const val MAX_DURATION_SECONDS = 24 * 60 * 60L

    fun build(
        type: String,
        subscriptionId: String,
        durationSeconds: Long? = null,
    ): JSONObject =
        JSONObject()
            .put("type", type)
            .put("subscriptionId", subscriptionId)
            .apply {
                if (durationSeconds != null) {
                    put(
                        "durationSeconds",
                        durationSeconds.coerceIn(0L, MAX_DURATION_SECONDS),
                    )
                }
            }

    fun durationSeconds(startedAtMs: Long, endedAtMs: Long): Long {
        // An unset start or an end before the start yields 0. Otherwise fractions are truncated:
        // 1,000 to 62,500 ms gives 61 seconds.
        if (startedAtMs <= 0L || endedAtMs < startedAtMs) {
            return 0L
        }
        val elapsed = (endedAtMs - startedAtMs) / 1_000L
        return elapsed.coerceIn(0L, MAX_DURATION_SECONDS)
    }
}
