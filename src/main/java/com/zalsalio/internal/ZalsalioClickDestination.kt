package com.zalsalio.internal

/**
 * Routing for notification taps. Resolve order:
 * 1. Button / action taps → **app**.
 * 2. Valid `https://` destination → **browser** (`launchUrl`, then `url`, at the top level or under `data`).
 * 3. Otherwise → **app**.
 */
internal object ZalsalioClickDestination {
  /** Open a link in the system browser, or hand a “no link” tap back to the host app. */
  sealed interface Destination {
    data class Browser(val url: String) : Destination

    /** No usable https link — open the host app intent when available. */
    object App : Destination
  }

  fun resolve(payload: Map<String, Any?>, actionId: String?): Destination {
    // Any non-blank action id forces the app, even when a valid link is present.
    if (!actionId.isNullOrBlank()) return Destination.App

    val launchUrl = readLaunchUrl(payload)
    val normalized = normalizeHttpsUrl(launchUrl)
    return if (normalized != null) Destination.Browser(normalized) else Destination.App
  }

  fun readActionId(payload: Map<String, Any?>): String? = readString(payload, "actionId")

  fun readLaunchUrl(payload: Map<String, Any?>): String? =
    readString(payload, "launchUrl") ?: readString(payload, "url")

  /**
   * Returns a trimmed `https://` URL, or null for anything that is not a safe web destination.
   * Bare hosts (e.g. `template.link`) get an `https://` prefix.
   */
  internal fun normalizeHttpsUrl(raw: String?): String? {
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return null

    val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
    if (!withScheme.startsWith("https://", ignoreCase = true)) return null
    if (withScheme.length <= "https://".length) return null
    return withScheme
  }

  private fun readString(payload: Map<String, Any?>, key: String): String? {
    val top = payload[key]?.toString()
    // A blank top-level value falls through to the nested "data" map rather than winning.
    if (!top.isNullOrBlank()) return top

    @Suppress("UNCHECKED_CAST")
    val nested = payload["data"] as? Map<String, Any?> ?: return null
    val fromData = nested[key]?.toString()
    return fromData?.takeIf { it.isNotBlank() }
  }
}
