/*
 * Defines the collect-auth error codes and maps each one to a readable message.
 */
package com.zalsalio.errors

/** Stable error codes returned by ZalsaLio public APIs. */
object ZalsaLioErrorCode {
    const val INVALID_APP_ID = "invalidAppId"
    const val APP_NOT_FOUND = "appNotFound"
    const val APP_DISABLED = "appDisabled"

    /**
     * Null or any other code returns false.
     */
    @JvmStatic
    fun isCollectAuth(code: String?): Boolean =
        code == INVALID_APP_ID || code == APP_NOT_FOUND || code == APP_DISABLED

    @JvmStatic
    fun defaultMessage(code: String): String =
        when (code) {
            INVALID_APP_ID -> "Missing or invalid ZalsaLio app id."
            APP_NOT_FOUND -> "ZalsaLio app not found for the given app id."
            APP_DISABLED -> "This ZalsaLio app is disabled."
            else -> "ZalsaLio collect auth failed."
        }
}
