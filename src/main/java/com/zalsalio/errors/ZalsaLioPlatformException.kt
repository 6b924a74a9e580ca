/*
 * Base ZalsaLio exception that carries an optional error code alongside the message.
 */
package com.zalsalio.errors

open class ZalsaLioPlatformException(
    message: String,
    val code: String? = null,
    cause: Throwable? = null,
) : ZalsaLioException(message, cause)
