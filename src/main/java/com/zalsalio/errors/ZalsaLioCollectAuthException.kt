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
    fun isInvalidAppId(): Boolean = code == ZalsaLioErrorCode.INVALID_APP_ID

    fun isAppNotFound(): Boolean = code == ZalsaLioErrorCode.APP_NOT_FOUND

    fun isAppDisabled(): Boolean = code == ZalsaLioErrorCode.APP_DISABLED
}
