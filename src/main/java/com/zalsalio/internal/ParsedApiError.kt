/*
 * Holds an API error's optional code and message.
 */
package com.zalsalio.internal

internal data class ParsedApiError(
    val code: String?,
    val message: String?,
)
