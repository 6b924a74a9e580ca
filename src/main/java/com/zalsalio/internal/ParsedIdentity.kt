/*
 * Optional subscriber and subscription ids and push token, each defaulting to null.
 */
package com.zalsalio.internal

internal data class ParsedIdentity(
    val subscriberId: String? = null,
    val pushSubscriptionId: String? = null,
    val emailSubscriptionId: String? = null,
    val pushToken: String? = null,
)
