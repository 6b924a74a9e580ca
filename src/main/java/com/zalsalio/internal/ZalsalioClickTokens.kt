/*
 * Issues and redeems single-use click tokens. Each live token is kept both in an in-process set
 * and in private SharedPreferences, keyed by the token and storing its issue time. issue prunes
 * old entries, then records a new random UUID in both stores. consume removes a token from both
 * and succeeds if either held it, so a token still redeems after a process restart empties the
 * set.
 */
package com.zalsalio.internal

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Single-use tokens attached to host-app launch intents, so a click intent
 * can be checked against one this SDK issued.
 */
internal object ZalsalioClickTokens {
  private const val PREFS_NAME = "zalsalio_android_click_tokens"
  /** Tokens older than this are pruned on the next issue. */
  private const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L

  private val memory = ConcurrentHashMap.newKeySet<String>()

  fun issue(context: Context): String {
    prune(context)
    val token = UUID.randomUUID().toString()
    memory.add(token)
    // commit writes synchronously, so the token is stored before issue returns it for the launch
    // intent.
    context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putLong(token, System.currentTimeMillis())
      .commit()
    return token
  }

  fun consume(context: Context, token: String?): Boolean {
    if (token.isNullOrBlank()) return false
    val removedMemory = memory.remove(token)
    val prefs = context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Checking prefs as well as memory lets a token issued by an earlier process still count once.
    val removedPrefs = prefs.contains(token)
    if (removedPrefs) {
      prefs.edit().remove(token).apply()
    }
    return removedMemory || removedPrefs
  }

  private fun prune(context: Context) {
    val prefs = context.applicationContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    val editor = prefs.edit()
    var changed = false
    for ((token, issuedAt) in prefs.all) {
      // Non-Long entries are left alone; e.g. a token issued 8 days ago exceeds the 7-day
      // MAX_AGE_MS and is dropped from both stores.
      if (issuedAt is Long && now - issuedAt > MAX_AGE_MS) {
        editor.remove(token)
        memory.remove(token)
        changed = true
      }
    }
    if (changed) editor.apply()
  }
}
