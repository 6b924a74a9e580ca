/*
 * Base of the SDK's own exceptions; unchecked, so callers may catch it without the API forcing it.
 */
package com.zalsalio.errors

open class ZalsaLioException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
