/*
 * Sends the SDK's JSON calls to the ZalsaLio v1 REST API over HttpURLConnection, with one public
 * method per endpoint. Every call goes through requestJson, which retries sendOnce with
 * exponential backoff. sendOnce opens a fresh connection, writes the body, reads the reply and
 * turns non-2xx statuses into ZalsalioHttpException. Calls block the calling thread for network
 * I/O and backoff sleeps, so they must not run on the Android main thread. Endpoints that may
 * reply with nothing pass allowEmpty, so a blank 2xx body yields an empty JSONObject instead of an
 * error.
 */
package com.zalsalio.internal

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.pow
import org.json.JSONObject

internal class ZalsalioApiClient(
    private val appId: String,
    private val apiBaseUrl: String,
    private val sdkVersion: String,
    private val maxRetries: Int = 3,
) {
    /**
     * Every path is appended directly to this value, so a trailing slash on apiBaseUrl would
     * produce a double slash.
     */
    private val v1Base = "$apiBaseUrl/v1"

    fun fetchPushConfig(): JSONObject = requestJson("GET", "/config/push", body = null, retryable = true)

    fun upsertSubscriber(body: JSONObject): JSONObject =
        requestJson("POST", "/subscribers", body = body, retryable = true)

    fun login(body: JSONObject): JSONObject =
        requestJson("POST", "/subscribers/login", body = body, retryable = true)

    fun logout(body: JSONObject): JSONObject =
        requestJson("POST", "/subscribers/logout", body = body, retryable = true)

    fun heartbeat(subscriberId: String, body: JSONObject) {
        requestJson("POST", "/subscribers/$subscriberId/heartbeat", body = body, retryable = true, allowEmpty = true)
    }

    fun recordSession(subscriberId: String, body: JSONObject) {
        requestJson("POST", "/subscribers/$subscriberId/sessions", body = body, retryable = true, allowEmpty = true)
    }

    fun softUnsubscribe(subscriberId: String, pushOnly: Boolean = true) {
        // With the default pushOnly=true the query flag is added; otherwise the plain unsubscribe
        // path is used.
        val path = if (pushOnly) {
            "/subscribers/$subscriberId/unsubscribe?pushOnly=true"
        } else {
            "/subscribers/$subscriberId/unsubscribe"
        }
        requestJson("POST", path, body = JSONObject(), retryable = true, allowEmpty = true)
    }

    fun putTags(subscriberId: String, body: JSONObject): JSONObject =
        requestJson("PUT", "/subscribers/$subscriberId/tags", body = body, retryable = true, allowEmpty = true)

    fun deleteTags(subscriberId: String, body: JSONObject) {
        requestJson("DELETE", "/subscribers/$subscriberId/tags", body = body, retryable = true, allowEmpty = true)
    }

    fun putAliases(subscriberId: String, aliases: JSONObject): JSONObject =
        requestJson(
            "PUT",
            "/subscribers/$subscriberId/aliases",
            body = JSONObject().put("aliases", aliases),
            retryable = true,
            allowEmpty = true,
        )

    fun deleteAlias(subscriberId: String, key: String) {
        val encoded = encodePath(key)
        requestJson("DELETE", "/subscribers/$subscriberId/aliases/$encoded", body = null, retryable = true, allowEmpty = true)
    }

    fun upsertSubscription(body: JSONObject): JSONObject =
        requestJson("POST", "/subscriptions", body = body, retryable = true)

    fun trackNotificationEvent(zalsalioNotificationId: String, body: JSONObject) {
        requestJson(
            "POST",
            "/notifications/$zalsalioNotificationId/events",
            body = body,
            retryable = true,
            allowEmpty = true,
        )
    }

    /**
     * URLEncoder does form encoding and writes spaces as +, so + is rewritten to %20 to suit a
     * path segment; for example "my key" becomes "my%20key". Slashes in the key are escaped too,
     * so they cannot split the path.
     */
    private fun encodePath(segment: String): String =
        URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        retryable: Boolean,
        allowEmpty: Boolean = false,
    ): JSONObject {
        // maxRetries counts total attempts, not extra retries: the default 3 means up to three
        // tries, and 0 or less still makes one.
        val attempts = if (retryable) maxRetries.coerceAtLeast(1) else 1
        var lastError: Exception? = null
        repeat(attempts) { index ->
            try {
                // repeat is inline, so this return leaves requestJson on the first success.
                return sendOnce(method, path, body, allowEmpty)
            } catch (e: ZalsalioHttpException) {
                lastError = e
                // Only 408, 429 and 5xx are retried; any other status, such as 404, is thrown at
                // once.
                val retryableStatus = e.statusCode == 408 || e.statusCode == 429 || e.statusCode >= 500
                if (!retryable || !retryableStatus || index >= attempts - 1) throw e
                backoff(index)
            } catch (e: Exception) {
                lastError = e
                if (!retryable || index >= attempts - 1) throw e
                backoff(index)
            }
        }
        // Each attempt either returns or throws on its final index, so this throw only satisfies
        // the function's return type.
        throw lastError ?: IllegalStateException("ZalsaLio API request failed")
    }

    private fun sendOnce(
        method: String,
        path: String,
        body: JSONObject?,
        allowEmpty: Boolean,
    ): JSONObject {
        val url = URL("$v1Base$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 30_000
            doInput = true
            // A GET never sends a body, even if one is passed.
            doOutput = body != null && method != "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-ZalsaLio-App-Id", appId)
            setRequestProperty("User-Agent", "zalsalio_android/$sdkVersion")
        }
        try {
            if (connection.doOutput && body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                    writer.flush()
                }
            }
            val status = connection.responseCode
            // Error statuses read the error stream. It is null when the reply has no body; the normal
            // stream is used then only below 400, as reading it throws for 400 and above.
            val stream =
                if (status in 200..299) connection.inputStream
                else connection.errorStream ?: if (status < 400) connection.inputStream else null
            val raw = stream?.use { input ->
                BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).readText()
            }.orEmpty()
            if (status !in 200..299) {
                throw ZalsalioHttpException.fromResponse(status, raw)
            }
            if (raw.isBlank()) {
                if (allowEmpty) return JSONObject()
                // A blank body on a 2xx reply becomes an exception that keeps the success status.
                // For example, status 200 is not in the retry set, so requestJson throws it
                // without retrying.
                throw ZalsalioHttpException.fromResponse(status, "Empty response body")
            }
            return JSONObject(raw)
        } finally {
            // Runs on every path, including thrown exceptions, so each attempt releases its own
            // connection.
            connection.disconnect()
        }
    }

    private fun backoff(attempt: Int) {
        // The delay is 250·2^attempt ms, capped at 8000: attempt 0 waits 250 ms, 1 waits 500 ms
        // and 2 waits 1000 ms, and the cap is reached at attempt 5. With the default of 3
        // attempts, only the 250 ms and 500 ms waits occur.
        val delayMs = kotlin.math.min(8000.0, 250 * 2.0.pow(attempt.toDouble()))
        try {
            Thread.sleep(delayMs.toLong())
        } catch (_: InterruptedException) {
            // The interrupt flag is restored so callers can still see it, and the next attempt
            // starts without the rest of the wait.
            Thread.currentThread().interrupt()
        }
    }
}
