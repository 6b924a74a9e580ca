/*
 * Builds the exception for a non-2xx response: the body only supplies an error code, and the
 * message comes from the parser's default for that code or a fixed fallback, then is sanitized.
 */
package com.zalsalio.internal

/**
 * Non-2xx HTTP response from the ZalsaLio API.
 */
internal class ZalsalioHttpException(
    val statusCode: Int,
    val code: String? = null,
    override val message: String,
) : Exception(message) {
  val isCollectAuthFailure: Boolean
    get() = ZalsalioApiErrorParser.isCollectAuthCode(code)

  companion object {
    fun fromResponse(statusCode: Int, responseBody: String): ZalsalioHttpException {
      val parsed = ZalsalioApiErrorParser.parse(responseBody)
      val code = parsed.code
      val message = when {
        code != null -> ZalsalioApiErrorParser.defaultMessage(code)
        else -> "ZalsaLio request failed."
      }
      return ZalsalioHttpException(
        statusCode = statusCode,
        code = code,
        message = ZalsalioLogSanitizer.sanitize(message),
      )
    }
  }
}
