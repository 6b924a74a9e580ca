/*
 * Turns a ZalsaLio error response body into a ParsedApiError and classifies the resulting code.
 * parse rejects blank or non-JSON text and hands real JSON to parseJson, which accepts either a
 * bare string code or an object carrying code and message. The predicates and defaultMessage then
 * work on that code.
 */
package com.zalsalio.internal

import org.json.JSONObject

/** Parses ZalsaLio API error JSON (`{ error: "code" }` or `{ error: { code, message } }`). */
internal object ZalsalioApiErrorParser {
  const val CODE_INVALID_APP_ID = "invalidAppId"
  const val CODE_APP_NOT_FOUND = "appNotFound"
  const val CODE_APP_DISABLED = "appDisabled"
  const val CODE_PUSH_TOKEN_IN_USE = "pushTokenInUse"

  private val collectAuthCodes = setOf(
    CODE_INVALID_APP_ID,
    CODE_APP_NOT_FOUND,
    CODE_APP_DISABLED,
  )

  /**
   * Null never matches; only the three app-id related codes count as auth failures.
   */
  fun isCollectAuthCode(code: String?): Boolean = code != null && collectAuthCodes.contains(code)

  /**
   * Either signal is enough, so a 409 status counts even when the body gave no code; with the
   * default status 0 only the code decides.
   */
  fun isPushTokenInUse(code: String?, statusCode: Int = 0): Boolean =
    code == CODE_PUSH_TOKEN_IN_USE || statusCode == 409

  fun parse(responseBody: String): ParsedApiError {
    if (responseBody.isBlank()) {
      return ParsedApiError(null, null)
    }
    return try {
      parseJson(JSONObject(responseBody))
    } catch (_: Exception) {
      ParsedApiError(null, null)
    }
  }

  fun parseJson(json: JSONObject): ParsedApiError {
    if (!json.has("error")) {
      return ParsedApiError(null, null)
    }
    // Blank values become null, so { error: { code: " " } } gives (null, null); a string error is
    // trimmed first, and numbers or arrays give nothing.
    return when (val errorValue = json.get("error")) {
      is JSONObject -> ParsedApiError(
        code = errorValue.optString("code", "").ifBlank { null },
        message = errorValue.optString("message", "").ifBlank { null },
      )
      is String -> ParsedApiError(
        code = errorValue.trim().ifBlank { null },
        message = null,
      )
      else -> ParsedApiError(null, null)
    }
  }

  fun defaultMessage(code: String): String =
    when (code) {
      CODE_APP_NOT_FOUND -> "ZalsaLio app not found for the given app id."
      CODE_INVALID_APP_ID -> "Missing or invalid ZalsaLio app id."
      CODE_APP_DISABLED -> "This ZalsaLio app is disabled."
      CODE_PUSH_TOKEN_IN_USE -> "Push token already in use — refreshing."
      else -> "ZalsaLio request failed."
    }
}
