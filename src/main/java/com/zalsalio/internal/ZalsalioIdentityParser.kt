/*
 * Builds a ParsedIdentity from a subscriber upsert response by reading several possible response
 * shapes in a fixed order: the nested subscriber.channels objects, the subscriptions array, the
 * device object, the devices array, then top-level fields. Blank strings count as absent
 * throughout. The nested channels and subscriptions entries replace values set earlier whenever
 * they carry one, while device, devices and top-level fields only fill what is still blank.
 */
package com.zalsalio.internal

import org.json.JSONArray
import org.json.JSONObject

/** Parses subscriber / subscription ids and push tokens from subscriber upsert responses. */
internal object ZalsalioIdentityParser {
  fun putTokenFields(body: JSONObject, token: String) {
    body.put("pushToken", token)
    body.put("token", token)
  }

  /**
   * Checks token, then pushToken, then fcmToken, skipping blanks; for
   * {"token":"","pushToken":"abc"} it returns "abc", and all-blank gives null.
   */
  fun readToken(obj: JSONObject): String? =
    obj.optString("token", "")
      .ifBlank { obj.optString("pushToken", "") }
      .ifBlank { obj.optString("fcmToken", "") }
      .takeUnless { it.isBlank() }

  fun parseUpsertResponse(response: JSONObject): ParsedIdentity {
    // Read first, so the per-entry subscriberId reads below apply only when readSubscriberId found
    // none.
    var subscriberId: String? = readSubscriberId(response)
    var pushSubscriptionId: String? = null
    var emailSubscriptionId: String? = null
    var pushToken: String? = null

    val nestedPush = response.optJSONObject("subscriber")?.optJSONObject("channels")?.optJSONObject("push")
    if (nestedPush != null) {
      pushSubscriptionId = readSubscriptionId(nestedPush) ?: pushSubscriptionId
      pushToken = readToken(nestedPush) ?: pushToken
      if (subscriberId.isNullOrBlank()) {
        subscriberId = nestedPush.optString("subscriberId", "").takeUnless { it.isBlank() }
      }
    }
    val nestedEmail = response.optJSONObject("subscriber")?.optJSONObject("channels")?.optJSONObject("email")
    if (nestedEmail != null) {
      emailSubscriptionId = readSubscriptionId(nestedEmail) ?: emailSubscriptionId
    }

    // Each push entry that has an id overwrites the value before it, so with several push entries
    // the last one carrying an id wins.
    mergeSubscriptions(response.optJSONArray("subscriptions")) { channel, obj ->
      if (channel == "push") {
        pushSubscriptionId = readSubscriptionId(obj) ?: pushSubscriptionId
        pushToken = readToken(obj) ?: pushToken
        if (subscriberId.isNullOrBlank()) {
          subscriberId = obj.optString("subscriberId", "").takeUnless { it.isBlank() }
        }
      } else if (channel == "email") {
        emailSubscriptionId = readSubscriptionId(obj) ?: emailSubscriptionId
      }
    }

    response.optJSONObject("device")?.let { device ->
      if (pushSubscriptionId.isNullOrBlank()) pushSubscriptionId = readSubscriptionId(device)
      if (pushToken.isNullOrBlank()) pushToken = readToken(device)
      if (subscriberId.isNullOrBlank()) {
        subscriberId = device.optString("subscriberId", "").takeUnless { it.isBlank() }
      }
    }

    mergeSubscriptions(response.optJSONArray("devices")) { _, obj ->
      if (pushSubscriptionId.isNullOrBlank()) pushSubscriptionId = readSubscriptionId(obj)
      if (pushToken.isNullOrBlank()) pushToken = readToken(obj)
      if (subscriberId.isNullOrBlank()) {
        subscriberId = obj.optString("subscriberId", "").takeUnless { it.isBlank() }
      }
    }

    // A top-level id counts as a push subscription only when channel is missing, blank or "push".
    if (pushSubscriptionId.isNullOrBlank() && response.optString("channel", "").let { it.isBlank() || it == "push" }) {
      pushSubscriptionId = readSubscriptionId(response)
    }
    if (emailSubscriptionId.isNullOrBlank() && response.optString("channel", "") == "email") {
      emailSubscriptionId = readSubscriptionId(response)
    }
    if (pushToken.isNullOrBlank()) pushToken = readToken(response)
    if (subscriberId.isNullOrBlank()) {
      subscriberId = response.optString("subscriberId", "").takeUnless { it.isBlank() }
    }

    return ParsedIdentity(
      subscriberId = subscriberId,
      pushSubscriptionId = pushSubscriptionId,
      emailSubscriptionId = emailSubscriptionId,
      pushToken = pushToken,
    )
  }

  /**
   * Tries subscriber.id, then subscriber.subscriberId, then top-level subscriberId, then top-level
   * id only when there is no subscriber object; so {"id":"x"} gives "x" but
   * {"subscriber":{},"id":"x"} gives null.
   */
  private fun readSubscriberId(response: JSONObject): String? {
    val nested = response.optJSONObject("subscriber")
    return nested?.optString("id", "")?.ifBlank { nested.optString("subscriberId", "") }?.takeUnless { it.isBlank() }
      ?: response.optString("subscriberId", "").ifBlank {
        if (nested == null) response.optString("id", "") else ""
      }.takeUnless { it.isBlank() }
  }

  private fun readSubscriptionId(obj: JSONObject): String? =
    obj.optString("subscriptionId", "").ifBlank { obj.optString("id", "") }.takeUnless { it.isBlank() }

  private fun mergeSubscriptions(array: JSONArray?, onEntry: (channel: String, obj: JSONObject) -> Unit) {
    if (array == null) return
    for (index in 0 until array.length()) {
      val obj = array.optJSONObject(index) ?: continue
      // A missing or blank channel counts as push, and non-object entries are skipped.
      val channel = obj.optString("channel", "push").ifBlank { "push" }
      onEntry(channel, obj)
    }
  }
}
