/*
 * Keeps at most one pending notification tap payload in private SharedPreferences, stamped with
 * the time it was stored. A later store overwrites the earlier payload. take reads and clears the
 * entry in one locked step, so each payload is handed out at most once, and it returns the payload
 * only while it is under a day old. Payloads are converted to JSON and back recursively: maps
 * become objects and iterables become lists. Failures are swallowed and yield null.
 */
package com.zalsalio.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists SDK-shaped notification tap payloads in plain SharedPreferences so
 * they can be delivered later. Hosts do not see this store.
 */
internal object ZalsalioPendingClickStore {
    private const val PREFS = "zalsalio_android_pending_click"
    private const val KEY_PAYLOAD = "payload"
    private const val KEY_STORED_AT = "storedAt"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    const val TTL_MS: Long = 24L * 60L * 60L * 1000L

    /**
     * Serialises store and take so a read-and-clear cannot interleave with a write.
     */
    private val lock = Any()

    fun store(context: Context, payload: Map<String, Any?>) {
        synchronized(lock) {
            try {
                // commit writes synchronously, so the payload is persisted before store returns;
                // any exception is dropped.
                context.applicationContext
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_PAYLOAD, encode(payload))
                    .putLong(KEY_STORED_AT, System.currentTimeMillis())
                    .commit()
            } catch (_: Exception) {
            }
        }
    }

    /** Returns a fresh payload once, or removes a stale/invalid entry without throwing. */
    fun take(context: Context): Map<String, Any?>? {
        synchronized(lock) {
            return try {
                val prefs =
                    context.applicationContext.getSharedPreferences(
                        PREFS,
                        Context.MODE_PRIVATE,
                    )
                val raw = prefs.getString(KEY_PAYLOAD, null)
                val storedAt = prefs.getLong(KEY_STORED_AT, 0L)
                // The entry is cleared before the freshness check, so stale or undecodable
                // payloads are discarded too and never offered again.
                prefs.edit().remove(KEY_PAYLOAD).remove(KEY_STORED_AT).commit()
                if (raw == null || !isFresh(System.currentTimeMillis(), storedAt)) {
                    null
                } else {
                    decode(raw)
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    internal fun isFresh(nowMs: Long, storedAtMs: Long): Boolean {
        // A missing timestamp reads as 0 and counts as stale.
        if (storedAtMs <= 0) return false
        val age = nowMs - storedAtMs
        // A negative age, from a clock that moved backwards, also fails. For example, stored at
        // 1,000 and read at 86,401,000 gives an age of 86,400,000, which is still fresh; one
        // millisecond later it is stale.
        return age in 0..TTL_MS
    }

    internal fun encode(payload: Map<String, Any?>): String = toJson(payload).toString()

    internal fun decode(raw: String): Map<String, Any?>? {
        val value = fromJson(JSONObject(raw))
        @Suppress("UNCHECKED_CAST")
        return value as? Map<String, Any?>
    }

    private fun toJson(value: Any?): Any =
        when (value) {
            null -> JSONObject.NULL
            is Map<*, *> ->
                JSONObject().apply {
                    value.forEach { (key, item) ->
                        if (key != null) {
                            // Null keys are skipped; every other key is stored under its toString
                            // form.
                            put(key.toString(), toJson(item))
                        }
                    }
                }
            is Iterable<*> ->
                JSONArray().apply {
                    value.forEach { put(toJson(it)) }
                }
            is Boolean, is Int, is Long, is Double, is String -> value
            else -> value.toString()
        }

    private fun fromJson(value: Any?): Any? =
        when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> {
                val out = LinkedHashMap<String, Any?>()
                for (key in value.keys()) {
                    out.put(key, fromJson(value.get(key)))
                }
                out
            }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            else -> value
        }
}
