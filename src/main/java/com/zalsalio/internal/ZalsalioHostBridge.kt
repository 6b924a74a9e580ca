/*
 * Bridges notification taps and foreground pushes from the Android side to host listeners
 * registered at runtime. attach stores the application context, prepares the default channel and
 * registers lifecycle callbacks that track the current activity and pass each activity's intent to
 * handleLaunchIntent. A tap intent becomes a sanitized payload, is checked against a one-time
 * click token, and then goes either to the click listeners through emitClick or to the click
 * processor. Clicks arriving before markReady or before any click listener exists wait in
 * pendingLaunchPayload or ZalsalioPendingClickStore until a main-thread flush.
 */
package com.zalsalio.internal

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

internal object ZalsalioHostBridge {
  /**
   * Set only by markReady; until then emitClick keeps the payload instead of calling listeners,
   * and deliverDetachedClick writes it to the persistent store.
   */
  @Volatile private var hostReady: Boolean = false

  /**
   * While this is null, handleLaunchIntent returns false and flushPendingClick cannot read the
   * persistent store.
   */
  @Volatile private var applicationContext: Context? = null

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Holds at most one click, so a second click kept before a flush replaces the first.
   */
  @Volatile private var pendingLaunchPayload: Map<String, Any?>? = null
  /**
   * Weak so a destroyed activity can still be collected; it is read when a handled intent is
   * written back and when the host task is closed after a browser open.
   */
  internal var currentActivityRef: WeakReference<Activity>? = null
  private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
  /**
   * Copy-on-write lets the main thread iterate listeners while other threads add or remove them,
   * without a ConcurrentModificationException.
   */
  private val clickListeners = CopyOnWriteArrayList<(Map<String, Any?>) -> Unit>()
  private val foregroundListeners = CopyOnWriteArrayList<(Map<String, Any?>) -> Boolean>()

  /**
   * Written onto a handled intent so the same intent, seen again in onActivityResumed after
   * onActivityCreated, is not processed twice.
   */
  private const val EXTRA_CLICK_CONSUMED = "zalsalio_android_click_consumed"

  /** Extra set on sparse-push tap intents so the bridge accepts them. */
  const val EXTRA_ZALSALIO_CLICK = "zalsalio_android_click"

  /** Token for sparse-push tap payloads, checked before the click is delivered. */
  const val EXTRA_CLICK_TOKEN = "zalsalio_android_click_token"

  /** Extra carrying the ZalsaLio notification id on tap intents. */
  const val EXTRA_NOTIFICATION_ID = "zalsalio_android_notification_id"

  private const val CHANNEL_ID = "zalsalio_push"

  fun attach(context: Context) {
    applicationContext = context.applicationContext
    ensureDefaultChannel(applicationContext)
    // Re-apply the cached push configuration.
    ZalsalioPushBootstrap.ensureFromCache(applicationContext!!)
    // registerActivityCallbacks returns early once a callback set exists, so calling attach again
    // adds no second set.
    registerActivityCallbacks(applicationContext)
    // Replaces any event sink already set on the SDK instance with one that ignores subscription
    // changes.
    ZalsalioSdk.getInstance(context.applicationContext).eventSink =
      object : ZalsalioSdk.EventSink {
        override fun onSubscriptionChanged(subscription: Map<String, Any?>) {
          // Subscription changes need no handling here.
        }
      }
  }

  fun markReady() {
    hostReady = true
    // Flush any pending click on the main thread.
    mainHandler.post { flushPendingClick() }
  }

  fun currentActivity(): Activity? = currentActivityRef?.get()

  fun addClickListener(listener: (Map<String, Any?>) -> Unit) {
    clickListeners.add(listener)
    // A click kept while no listener was there goes to the first one added.
    if (hostReady) mainHandler.post { flushPendingClick() }
  }

  fun removeClickListener(listener: (Map<String, Any?>) -> Unit) {
    clickListeners.remove(listener)
  }

  fun addForegroundListener(listener: (Map<String, Any?>) -> Boolean) {
    foregroundListeners.add(listener)
  }

  fun removeForegroundListener(listener: (Map<String, Any?>) -> Boolean) {
    foregroundListeners.remove(listener)
  }

  /**
   * The activity is recorded first so handleLaunchIntent sets the consumed-marked intent on it;
   * the result says whether the click was handled.
   */
  fun handleActivityIntent(activity: Activity, intent: Intent?): Boolean {
    currentActivityRef = WeakReference(activity)
    return handleLaunchIntent(intent)
  }

  /**
   * Runs the foreground listeners on the main thread (inline when already on it);
   * [onDecision] receives whether any listener prevented the default.
   */
  fun emitForeground(payload: Map<String, Any?>, onDecision: ((Boolean) -> Unit)?) {
    // Sanitize so only channel-safe values reach the listeners.
    val safe = sanitizeMapForChannel(payload)
    // Inline on the main thread, onDecision runs before this call returns; from other threads it
    // runs later on the main looper.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      emitForegroundDecide(safe, onDecision)
    } else {
      mainHandler.post { emitForegroundDecide(safe, onDecision) }
    }
  }

  fun emitClick(payload: Map<String, Any?>) {
    val safe = sanitizeMapForChannel(payload)
    // Always run click listeners from the main thread.
    mainHandler.post {
      // Checked when the posted block runs, not when emitClick was called, so a listener removed
      // in between leads to the payload being kept.
      if (hostReady && clickListeners.isNotEmpty()) {
        for (listener in clickListeners) {
          try {
            listener(safe)
          } catch (_: Exception) {
            // Listener failures shouldn't block other listeners.
          }
        }
      } else {
        pendingLaunchPayload = safe
      }
    }
  }

  /**
   * The readiness check here is immediate; a host that isn't ready gets the click through the
   * persistent store, which flushPendingClick reads when pendingLaunchPayload is empty.
   */
  fun deliverDetachedClick(context: Context, payload: Map<String, Any?>) {
    if (hostReady && clickListeners.isNotEmpty()) {
      emitClick(payload)
    } else {
      ZalsalioPendingClickStore.store(context, sanitizeMapForChannel(payload))
    }
  }

  /**
   * Accepts intents carrying the [EXTRA_ZALSALIO_CLICK] marker or typical FCM / notification
   * tap fields.
   */
  fun isNotificationClickIntent(extras: Bundle): Boolean {
    if (extras.getBoolean(EXTRA_ZALSALIO_CLICK, false)) return true
    // Any one key is enough; extras holding only launchUrl already count as a tap.
    if (extras.containsKey("google.message_id") ||
      extras.containsKey("gcm.message_id") ||
      extras.containsKey("from") ||
      extras.containsKey("zalsalioNotificationId") ||
      extras.containsKey("notifyNotificationId") ||
      extras.containsKey("notificationId") ||
      extras.containsKey("zalsalio_notification_id") ||
      extras.containsKey("notify_notification_id") ||
      extras.containsKey("launchUrl")
    ) {
      return true
    }
    return false
  }

  /**
   * Merge FCM `data` wrapper (if any) with top-level keys and strip transport/reserved fields.
   */
  fun extractHostAdditionalData(source: Map<String, Any?>): Map<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    // A `data` value that is not a map is treated as absent and later dropped from the output like
    // any `data` key.
    val nested = source["data"] as? Map<*, *>
    val merged = LinkedHashMap<String, Any?>()
    if (nested != null) {
      for ((k, v) in nested) {
        // Null keys in the nested map are skipped; other keys are stringified.
        if (k == null) continue
        merged[k.toString()] = v
      }
      // Entries of the nested `data` map win over top-level keys.
      for ((k, v) in source) {
        if (k == "data") continue
        merged.putIfAbsent(k, v)
      }
    } else {
      merged.putAll(source)
    }
    for ((key, value) in merged) {
      if (key == "data") continue
      if (isPlatformOrReservedDataKey(key)) continue
      out[key] = value
    }
    return out
  }

  fun isPlatformOrReservedDataKey(key: String): Boolean {
    // Keys are trimmed, so a blank key counts as reserved; the set check is case-sensitive while
    // prefixes match in lowercase, so "title" is reserved but "Title" is kept.
    val k = key.trim()
    if (k.isEmpty()) return true
    val lower = k.lowercase()
    if (lower == "from" || lower == "collapse_key" ||
      lower == "google.message_id" || lower == "gcm.message_id" ||
      lower.startsWith("google.") || lower.startsWith("gcm.") ||
      lower.startsWith("com.google.")
    ) return true
    if (k in RESERVED_DATA_KEYS) return true
    if (lower.startsWith("zalsalio_android")) return true
    return false
  }

  /**
   * Display and routing fields that extractHostAdditionalData keeps out of the host's data map.
   */
  private val RESERVED_DATA_KEYS = setOf(
    "title",
    "body",
    "heading",
    "content",
    "launchUrl",
    "url",
    "imageUrl",
    "actionId",
    "notifyActionId",
    "notificationId",
    "zalsalioNotificationId",
    "notifyNotificationId",
    "androidButtons",
  )

  /** Coerce arbitrary values into types a method channel accepts. */
  fun sanitizeMapForChannel(input: Map<String, Any?>): Map<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    for ((key, value) in input) {
      out[key] = sanitizeForChannel(value)
    }
    return out
  }

  fun sanitizeForChannel(value: Any?): Any? {
    return when (value) {
      // Float and other Number types become Double, so a Short 3 arrives as 3.0; primitive arrays
      // become lists, and unknown objects fall back to toString.
      null -> null
      is Boolean, is Int, is Long, is Double -> value
      is Float -> value.toDouble()
      is Number -> value.toDouble()
      is String -> value
      is CharSequence -> value.toString()
      is ByteArray -> value
      is IntArray -> value.toList()
      is LongArray -> value.toList()
      is DoubleArray -> value.toList()
      is FloatArray -> value.map { it.toDouble() }
      is BooleanArray -> value.toList()
      is Array<*> -> value.map { sanitizeForChannel(it) }
      is Bundle -> {
        // Each Bundle value is read through getExtraValue and sanitized recursively, so a nested
        // Bundle becomes a nested map.
        val map = LinkedHashMap<String, Any?>()
        for (key in value.keySet()) {
          map[key] = sanitizeForChannel(value.getExtraValue(key))
        }
        map
      }
      is Map<*, *> -> {
        val map = LinkedHashMap<String, Any?>()
        for ((k, v) in value) {
          // Null keys are dropped and others stringified, so keys 1 and "1" collide and the later
          // entry wins.
          if (k == null) continue
          map[k.toString()] = sanitizeForChannel(v)
        }
        map
      }
      is Iterable<*> -> value.map { sanitizeForChannel(it) }
      else -> value.toString()
    }
  }

  /**
   * Creates the default push channel, or refreshes the name and description of an existing one.
   */
  fun ensureDefaultChannel(context: Context?) {
    if (context == null) return
    // Notification channels exist only from API 26; on older devices nothing is created.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
      as NotificationManager
    val existing = manager.getNotificationChannel(CHANNEL_ID)
    // Re-submitting an existing channel only updates its name and description, so its importance
    // and vibration stay as they are.
    if (existing != null) {
      existing.name = "ZalsaLio Push"
      existing.description = "ZalsaLio push notifications"
      manager.createNotificationChannel(existing)
    } else {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "ZalsaLio Push",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "ZalsaLio push notifications"
        enableVibration(true)
        vibrationPattern = longArrayOf(0, 250, 250, 250)
        enableLights(true)
      }
      manager.createNotificationChannel(channel)
    }
  }

  private fun registerActivityCallbacks(context: Context?) {
    // Only an Application context can register lifecycle callbacks; any other context leaves
    // activity tracking off.
    val app = context as? Application ?: return
    if (lifecycleCallbacks != null) return

    val callbacks =
      object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
          // The notification-open activity is never tracked as the host activity.
          if (activity is ZalsalioNotificationOpenActivity) return
          currentActivityRef = WeakReference(activity)
          handleLaunchIntent(activity.intent)
        }

        override fun onActivityStarted(activity: Activity) {
          if (activity is ZalsalioNotificationOpenActivity) return
          currentActivityRef = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
          if (activity is ZalsalioNotificationOpenActivity) return
          currentActivityRef = WeakReference(activity)
          // The resumed intent is usually the one already handled in onActivityCreated; its
          // consumed extra makes this call return early.
          handleLaunchIntent(activity.intent)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
          // Only the tracked activity clears the reference, so destroying some other activity
          // keeps the current one.
          if (currentActivityRef?.get() === activity) {
            currentActivityRef = null
          }
        }
      }
    lifecycleCallbacks = callbacks
    app.registerActivityLifecycleCallbacks(callbacks)
  }

  internal fun handleLaunchIntent(intent: Intent?): Boolean {
    if (intent == null) return false
    val extras = intent.extras ?: return false
    if (extras.getBoolean(EXTRA_CLICK_CONSUMED, false)) return false
    // Intents without the click marker are still accepted when they carry notification tap fields,
    // but every click needs a click token that this SDK issued.
    val isZalsaLioGatedClick = extras.getBoolean(EXTRA_ZALSALIO_CLICK, false)
    val isNotificationClick = isZalsaLioGatedClick || isNotificationClickIntent(extras)
    if (!isNotificationClick) return false

    val ctx = applicationContext ?: return false
    // Marker, token and id extras are left out so they reach neither the listeners nor the data
    // map.
    val payload = HashMap<String, Any?>()
    for (key in extras.keySet()) {
      if (key == EXTRA_CLICK_CONSUMED) continue
      if (key == EXTRA_CLICK_TOKEN) continue
      if (key == EXTRA_ZALSALIO_CLICK) continue
      if (key == EXTRA_NOTIFICATION_ID) continue
      payload[key] = sanitizeForChannel(extras.getExtraValue(key))
    }

    // Built from the payload's own keys minus reserved ones; extras {title, orderId, from} give
    // data {orderId}.
    payload["data"] = extractHostAdditionalData(payload)

    // Marked before the token check, so an intent whose token is rejected is not checked again
    // either.
    intent.putExtra(EXTRA_CLICK_CONSUMED, true)
    // The marked intent is set on the tracked activity so the marker is present when that
    // activity's intent is read again.
    currentActivityRef?.get()?.let { it.intent = intent }

    val token = extras.getString(EXTRA_CLICK_TOKEN)
    // A missing token extra passes null to consume; a false result stops the click before
    // listeners or the processor see it.
    if (!ZalsalioClickTokens.consume(ctx, token)) {
      ZalsalioSdk.getInstance(ctx).log("warn", "invalid click token")
      return false
    }
    // Marked taps go straight to the click listeners once the token is accepted.
    if (isZalsaLioGatedClick) {
      emitClick(payload)
      return true
    }

    // Other taps go through the click processor; a failed open is logged, never thrown.
    return try {
      val opened = ZalsalioClickProcessor.handle(ctx, payload)
      // Only a browser open closes the host task; other results leave the app in front.
      if (opened == ZalsalioClickProcessor.OpenResult.OpenedBrowser) {
        dismissHostAfterSystemOpen()
      }
      true
    } catch (error: Exception) {
      ZalsalioSdk.getInstance(ctx).log(
        "warn",
        "couldn't open notification: ${ZalsalioLogSanitizer.describeFailure(error)}",
      )
      false
    }
  }

  /** Closes the host task after the click was opened in the browser. */
  private fun dismissHostAfterSystemOpen() {
    val activity = currentActivityRef?.get() ?: return
    // When both calls succeed, the plain finish fallback is skipped.
    try {
      activity.finishAndRemoveTask()
      activity.clearCloseTransition()
      return
    } catch (_: Exception) {
      // Fall back below if platform refuses to remove the task.
    }
    try {
      activity.finish()
    } catch (_: Exception) {
    }
  }

  private fun flushPendingClick() {
    // Without a listener the click stays kept.
    if (clickListeners.isEmpty()) return
    // The in-memory payload is preferred; the store is read only when it is empty, and a missing
    // context or empty store ends the flush.
    val payload = pendingLaunchPayload ?: run {
      val ctx = applicationContext ?: return
      ZalsalioPendingClickStore.take(ctx)
    } ?: return
    // Cleared before delivery so a later flush does not deliver the same in-memory payload again.
    pendingLaunchPayload = null
    for (listener in clickListeners) {
      try {
        // Each listener gets its own sanitized copy of the payload map.
        listener(sanitizeMapForChannel(payload))
      } catch (_: Exception) {}
    }
  }

  private fun emitForegroundDecide(
    safe: Map<String, Any?>,
    onDecision: ((Boolean) -> Unit)?,
  ) {
    // Every listener runs even after one returns true, and a throwing one counts as not
    // preventing; false, true and a throw give prevented = true.
    var prevented = false
    for (listener in foregroundListeners) {
      try {
        if (listener(safe)) {
          prevented = true
        }
      } catch (_: Exception) {}
    }
    onDecision?.invoke(prevented)
  }

}
