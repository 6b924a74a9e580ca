package com.zalsalio.internal

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/** Strips URLs, the API host name and API paths from messages before they are logged. */
internal object ZalsalioLogSanitizer {
  /**
   * The URL pattern runs first so a full URL becomes one "[host]" token instead of leaving its
   * path to be matched separately.
   */
  private val urlPattern = Regex("https?://[^\\s\"'<>]+", RegexOption.IGNORE_CASE)
  private val hostPattern = Regex("""(?i)\bapi\.pushservice\.example\b""")
  /**
   * Matches "/v1/" plus query characters, for example "/v1/subscribers?id=5" becomes "[path]".
   */
  private val pathPattern = Regex("""/v1/[A-Za-z0-9_\-./?=&%]*""")

  fun sanitize(message: String): String {
    var result = message
    result = result.replace(urlPattern, "[host]")
    result = result.replace(hostPattern, "[host]")
    result = result.replace(pathPattern, "[path]")
    return result
  }

  /**
   * Converts any throwable into a short message: the API error code or HTTP status class for
   * HTTP failures, a fixed reason otherwise.
   */
  fun describeFailure(error: Throwable): String = when (error) {
    is ZalsalioHttpException -> error.code?.takeIf { it.isNotBlank() }?.let { "request failed ($it)" }
      ?: when {
        // Checks run in order, so 429 and 408 get their own messages before the generic 4xx range.
        error.statusCode == 429 -> "rate limited — will retry"
        error.statusCode == 408 -> "request timed out"
        error.statusCode >= 500 -> "service temporarily unavailable"
        error.statusCode in 400..499 -> "request rejected"
        else -> "request failed"
      }
    is UnknownHostException, is ConnectException -> "couldn't reach ZalsaLio"
    is SocketTimeoutException -> "ZalsaLio request timed out"
    is SSLException -> "secure connection to ZalsaLio failed"
    else -> "unexpected error"
  }
}
