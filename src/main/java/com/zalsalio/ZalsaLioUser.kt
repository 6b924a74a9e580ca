/*
 * Exposes the current subscriber's identity and lets callers change its profile fields, tags and
 * aliases. Reads are computed from values held on ZalsaLio and its push subscription. Every write
 * goes through ZalsaLio.runSdk, which passes an ZalsalioSdk to the lambda. For tag and alias
 * calls, a false return from the SDK is turned into an IllegalStateException inside that lambda,
 * so these calls only succeed once the subscriber is registered.
 */
package com.zalsalio

import com.zalsalio.internal.ZalsalioSdk

/** Subscriber (end-user) identity. */
class ZalsaLioUser internal constructor() {
    /**
     * The getter runs on every read, so it reflects the subscription's current id rather than a
     * value captured when this object was built.
     */
    val subscriberId: String?
        get() = ZalsaLio.pushSubscription.subscriberId

    val externalId: String?
        get() = ZalsaLio.cachedExternalId()

    val email: String?
        get() = ZalsaLio.cachedEmail()

    val name: String?
        get() = ZalsaLio.cachedName()

    val phone: String?
        get() = ZalsaLio.cachedPhone()

    fun setEmail(email: String) {
        ZalsaLio.runSdk { it.setEmail(email) }
    }

    fun setName(name: String) {
        ZalsaLio.runSdk { it.setName(name) }
    }

    fun setPhone(phone: String) {
        ZalsaLio.runSdk { it.setPhone(phone) }
    }

    fun addTags(tags: Map<String, String>) {
        ZalsaLio.runSdk { sdk: ZalsalioSdk ->
            if (!sdk.addTagsMapped(tags)) {
                throw IllegalStateException("Subscriber not registered yet — wait for initialize / token sync")
            }
        }
    }

    fun addTags(values: List<String>) {
        ZalsaLio.runSdk { sdk: ZalsalioSdk ->
            if (!sdk.addTagValues(values)) {
                throw IllegalStateException("Subscriber not registered yet — wait for initialize / token sync")
            }
        }
    }

    @JvmOverloads
    fun removeTags(keys: List<String>? = null, values: List<String>? = null) {
        ZalsaLio.runSdk { sdk: ZalsalioSdk ->
            if (!sdk.removeTags(keys, values)) {
                throw IllegalStateException("Subscriber not registered yet — wait for initialize / token sync")
            }
        }
    }

    fun addAliases(aliases: Map<String, String>) {
        ZalsaLio.runSdk { sdk: ZalsalioSdk ->
            if (!sdk.addAliases(aliases)) {
                throw IllegalStateException("Subscriber not registered yet — wait for initialize / token sync")
            }
        }
    }

    fun removeAlias(key: String) {
        ZalsaLio.runSdk { sdk: ZalsalioSdk ->
            if (!sdk.removeAlias(key)) {
                throw IllegalStateException("Subscriber not registered yet — wait for initialize / token sync")
            }
        }
    }
}
