/*
 * Wraps a collect-auth failure code and message in a platform exception, with a check for each
 * known code.
 */
package com.zalsalio.errors

/** Collect auth failures with stable [code] strings. */
class ZalsaLioCollectAuthException(
    code: String,
    message: String,
    cause: Throwable? = null,
) : ZalsaLioPlatformException(message, code, cause) {
    fun isInvalidAppId(): Boolean = code == "invalidAppId"

    fun isAppNotFound(): Boolean = code == "appNotFound"

    fun isAppDisabled(): Boolean = code == "appDisabled"
}
