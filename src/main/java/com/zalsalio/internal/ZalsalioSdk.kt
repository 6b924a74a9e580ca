/*
 * Keeps one push SDK per process. It sets up the push transport from a server-fetched or cached
 * client config, gets a push token, and keeps a subscriber and its push subscription registered
 * with the ZalsaLio API. Public calls first update ZalsalioStorage and then queue network work on
 * one single-thread executor, so requests run one at a time in the order they were queued. Each
 * sync pass upserts the subscriber, attaches the push subscription, and copies the returned ids
 * back into storage, where later calls read them. appResumed and appPaused start a session, end it
 * 30 seconds after backgrounding, or continue it when the app returns within that window.
 * Subscription snapshots go to an optional listener on the main thread.
 */
package com.zalsalio.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseOptions
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton that wires Firebase push tokens to the ZalsaLio API and exposes
 * initialize / identity / permissions / subscription map + events.
 */
class ZalsalioSdk private constructor(private val context: Context) {
    /**
     * Source of truth for ids, push token, identity fields and opt-out flags; methods read these
     * at each use, so a value written by one call is seen by the next.
     */
    private val storage = ZalsalioStorage(context)
    /**
     * Carries lifecycle observer registration, listener callbacks and the delayed session-end
     * runnable, so all of these run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread: network tasks queue here and run one after another. A sync queued before
     * a heartbeat or tag call therefore finishes first, and flushSessionEnd waits on this same
     * queue.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True while a sync pass runs. If a pass is already marked running, a new sync task only
     * raises pendingResync instead of running its own pass.
     */
    private val syncing = AtomicBoolean(false)
    /**
     * Tells the running sync loop, or its finally block, to make one more pass with the newest
     * stored values.
     */
    private val pendingResync = AtomicBoolean(false)

    /**
     * Kept in memory and refilled from storage whenever blank, so calls made in a new process work
     * before initialize runs again.
     */
    @Volatile private var appId: String? = storage.appId
    @Volatile private var apiBaseUrl: String? = storage.apiBaseUrl
    /**
     * Default until initialize replaces it; passed to every API client and to the device payload.
     */
    @Volatile private var sdkVersion = "0.5.0"
    /**
     * Rank ceiling for log(); an unrecognised name ranks as none and silences all logging.
     */
    @Volatile private var logLevel = "warn"

    // Session state (in-memory; persisted start time is used for orphan recovery / grace).
    @Volatile private var sessionActive: Boolean = false
    /**
     * Zero means no start time in memory; endSessionIfNeeded then falls back to the stored start
     * time.
     */
    @Volatile private var sessionStartedAtMs: Long = 0L
    /**
     * Set by appPaused during an active session and reset to zero on resume or session clear. Zero
     * makes appResumed treat the resume as outside the grace window.
     */
    @Volatile private var lastBackgroundedAtMs: Long = 0L
    /**
     * The delayed end posted by appPaused, kept so that a resume or a flush can cancel it.
     */
    private var pendingEndSession: Runnable? = null
    /**
     * Read by the sync loop to decide whether to start a session after a pass.
     */
    @Volatile internal var isInForeground: Boolean = false
    @Volatile internal var sessionLifecycleEnabled: Boolean = false

    /**
     * Has no in-memory copy; every read and write goes straight to storage.
     */
    var showNotificationOnForeground: Boolean
        get() = storage.showNotificationOnForeground
        set(value) {
            storage.showNotificationOnForeground = value
        }

    /**
     * Receives snapshots from emitSubscription, always on the main thread. While null, snapshots
     * are dropped.
     */
    var eventSink: EventSink? = null

    init {
        // Posted to the main thread because lifecycle observers must be added there, while
        // getInstance may be called from any thread. A failure here is only logged at verbose
        // level.
        mainHandler.post {
            try {
                ProcessLifecycleOwner.get().lifecycle.addObserver(SessionLifecycleObserver(this))
            } catch (error: Exception) {
                logFailure("verbose", "ProcessLifecycleOwner unavailable", error)
            }
        }
    }

    /**
     * Runs on the calling thread up to bootstrap, which fetches the push config directly and may
     * throw a Collect auth failure to the caller. The token fetch and the first sync are then
     * queued on the executor.
     */
    fun initialize(appId: String, apiBaseUrl: String, sdkVersion: String) {
        val previousAppId = storage.appId
        // A different app id wipes every per-app identity and starts a fresh subscriptionId. A
        // first run (no stored app id) or a re-init with the same id keeps everything.
        if (previousAppId != null && previousAppId != appId) {
            storage.subscriberId = null
            storage.clearIdentity()
            storage.pushToken = null
            storage.clearPushClientOptions()
            storage.subscriptionId = UUID.randomUUID().toString()
            storage.emailSubscriptionId = null
            storage.clearActiveSession()
        }
        this.appId = appId
        this.apiBaseUrl = apiBaseUrl
        this.sdkVersion = sdkVersion
        storage.appId = appId
        storage.apiBaseUrl = apiBaseUrl
        // Reading subscriptionId generates it eagerly so the first upsert always carries it.
        // It is reset above on appId change so stale membership doesn't carry across apps.
        storage.subscriptionId

        // Passing throwOnCollectAuthFailure=true lets a Collect auth failure escape initialize,
        // leaving sessionLifecycleEnabled false and no sync queued. Other failures fall back to
        // the cached options.
        ensurePushBootstrap(throwOnCollectAuthFailure = true)
        // Session tracking is enabled only once push bootstrap has not thrown.
        sessionLifecycleEnabled = true

        // fetchTokenAndSync runs bootstrap again, so the config is fetched a second time, this
        // time on the executor.
        executor.execute {
            try {
                fetchTokenAndSync()
            } catch (error: Exception) {
                log(
                    "error",
                    "initialize push registration failed: ${ZalsalioLogSanitizer.describeFailure(error)}. " +
                        "SDK will NOT register until a push token is available.",
                )
            }
        }
    }

    /**
     * Expected values are none, error, warn, info and verbose; any other string turns all logging
     * off.
     */
    fun setLogLevel(level: String) {
        logLevel = level
    }

    /** Associate this device's subscription with an external / logged-in user id. */
    fun login(externalId: String) {
        // Blank or whitespace-only ids are ignored silently. Otherwise up to three requests
        // (register, attach, login) run synchronously on the calling thread.
        val trimmed = externalId.trim()
        if (trimmed.isEmpty()) return
        ensureConfigured()
        // Registers first when no subscriberId exists, so the login body can carry one. If that
        // soft-fails, login is still sent without a subscriberId.
        ensureRegisteredForIdentity()

        try {
            // Missing config throws IllegalStateException, which the catch below logs and
            // rethrows.
            val client = apiOrNull() ?: error("SDK not configured")
            val body = JSONObject().apply {
                put("externalId", trimmed)
                storage.subscriberId?.let { put("subscriberId", it) }
                put("subscriptionId", storage.subscriptionId)
                storage.pushToken?.let { ZalsalioIdentityParser.putTokenFields(this, it) }
            }
            val response = client.login(body)
            persistIdentityFromResponse(response)
            // Set only after the response is persisted; a failed request leaves the previous
            // externalId in place.
            storage.externalId = trimmed
            log("verbose", "login ok externalId=$trimmed subscriberId=${storage.subscriberId}")
            emitSubscription()
        } catch (error: Exception) {
            logFailure("error", "login failed", error)
            throw error
        }
    }

    /**
     * Same flow as login without an externalId. The response ids replace the stored ones, and
     * externalId is cleared only after a successful request.
     */
    fun logout() {
        ensureConfigured()
        ensureRegisteredForIdentity()

        try {
            val client = apiOrNull() ?: error("SDK not configured")
            val body = JSONObject().apply {
                storage.subscriberId?.let { put("subscriberId", it) }
                put("subscriptionId", storage.subscriptionId)
                storage.pushToken?.let { ZalsalioIdentityParser.putTokenFields(this, it) }
            }
            val response = client.logout(body)
            persistIdentityFromResponse(response)
            storage.externalId = null
            log("verbose", "logout ok subscriberId=${storage.subscriberId}")
            emitSubscription()
        } catch (error: Exception) {
            logFailure("error", "logout failed", error)
            throw error
        }
    }

    /**
     * Only refills a blank in-memory config from storage. It does not fail when both are missing;
     * apiOrNull later returns null instead.
     */
    private fun ensureConfigured() {
        if (appId.isNullOrBlank()) {
            appId = storage.appId
        }
        if (apiBaseUrl.isNullOrBlank()) {
            apiBaseUrl = storage.apiBaseUrl
        }
    }

    /** Lazy soft self-heal: registers this install when no subscriberId exists yet. */
    private fun ensureRegisteredForIdentity() {
        // Returns without doing anything when already registered, when no token exists yet, or
        // when unconfigured. It never throws, so login and logout go ahead either way.
        val subscriberId = storage.subscriberId
        if (!subscriberId.isNullOrBlank()) return
        val token = storage.pushToken
        if (token.isNullOrBlank()) return
        val client = apiOrNull() ?: return

        try {
            val device = collectDeviceForWire()
            val upsertBody = JSONObject().apply {
                put("subscriptionId", storage.subscriptionId)
                storage.email?.let { put("email", it) }
                storage.name?.let { put("name", it) }
                storage.phone?.let { put("phone", it) }
                ZalsalioIdentityParser.putTokenFields(this, token)
                put("pushEnabled", storage.pushEnabled)
                put("device", device)
            }
            // The attach step runs only if this upsert succeeded. It reads subscriberId after
            // persisting, so it uses the id the server just returned.
            val response = client.upsertSubscriber(upsertBody)
            persistIdentityFromResponse(response)
            try {
                val attachBody = JSONObject().apply {
                    storage.subscriberId?.let { put("subscriberId", it) }
                    put("subscriptionId", storage.subscriptionId)
                    put("channel", "push")
                    ZalsalioIdentityParser.putTokenFields(this, token)
                    put("pushEnabled", storage.pushEnabled)
                    put("device", device)
                }
                val attach = client.upsertSubscription(attachBody)
                persistIdentityFromResponse(attach)
            } catch (error: Exception) {
                logFailure("verbose", "ensureRegistered attach soft-failed", error)
            }
        } catch (error: Exception) {
            logFailure("verbose", "ensureRegistered upsert soft-failed", error)
        }
    }

    fun setEmail(email: String) {
        // A blank value clears the stored field. Without a push token the value is only stored and
        // goes out with the next sync.
        storage.email = email.ifBlank { null }
        if (!storage.pushToken.isNullOrBlank()) syncSubscription()
    }

    fun setName(name: String) {
        // Same rule as setEmail: blank clears, and a sync runs only once a token exists.
        storage.name = name.ifBlank { null }
        if (!storage.pushToken.isNullOrBlank()) syncSubscription()
    }

    fun setPhone(phone: String) {
        storage.phone = phone.ifBlank { null }
        if (!storage.pushToken.isNullOrBlank()) syncSubscription()
    }

    fun onPermissionResult(granted: Boolean) {
        // A denial is recorded as an explicit opt-out, the same as optOut. A grant clears it and
        // calls fetchTokenAndSync directly, so the config fetch runs on the calling thread.
        storage.explicitlyOptedOut = !granted
        storage.pushEnabled = granted
        if (granted) fetchTokenAndSync()
        else softUnsubscribeOnly(pushOnly = true)
    }

    fun optOut() {
        // Marked before the server call, so later onNewToken calls only send a heartbeat instead
        // of syncing.
        storage.explicitlyOptedOut = true
        storage.pushEnabled = false
        softUnsubscribeOnly(pushOnly = true)
    }

    fun optIn() {
        storage.explicitlyOptedOut = false
        // pushEnabled follows the system notification setting rather than being forced true. With
        // notifications disabled, only the listener is told.
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        storage.pushEnabled = enabled
        if (enabled) fetchTokenAndSync() else emitSubscription()
    }

    fun onNewToken(token: String) {
        if (token.isBlank()) return
        // Stored even when opted out, so a later optIn sync already has it. When opted out, only a
        // heartbeat goes out, and only after registration exists.
        storage.pushToken = token
        if (storage.explicitlyOptedOut) {
            if (storage.subscriberId != null) heartbeat()
        } else {
            val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            storage.pushEnabled = enabled
            if (enabled) syncSubscription()
        }
        // Emitted right away with the stored token; a queued sync emits again once it finishes.
        emitSubscription()
    }

    fun addTagsMapped(tags: Map<String, String>): Boolean {
        // Returns false without queuing anything until a subscriberId exists. True only means the
        // request was queued, not that it succeeded. The id is captured now, so a later login or
        // logout does not redirect this request.
        val subscriberId = storage.subscriberId
        if (subscriberId == null) {
            log("verbose", "addTags skipped: no subscriberId yet")
            return false
        }
        executor.execute {
            try {
                val client = apiOrNull() ?: return@execute log("error", "addTags failed: SDK not configured")
                val obj = JSONObject()
                for ((k, v) in tags) obj.put(k, v)
                client.putTags(subscriberId, JSONObject().put("tags", obj))
                log("verbose", "tags upserted (mapped) count=${tags.size}")
            } catch (error: Exception) {
                logFailure("error", "addTags failed", error)
            }
        }
        return true
    }

    fun addTagValues(values: List<String>): Boolean {
        // Same gating and return meaning as addTagsMapped, but plain values go in a values array.
        // An empty list still sends an empty array.
        val subscriberId = storage.subscriberId
        if (subscriberId == null) {
            log("verbose", "addTags skipped: no subscriberId yet")
            return false
        }
        executor.execute {
            try {
                val client = apiOrNull() ?: return@execute log("error", "addTags failed: SDK not configured")
                val arr = JSONArray()
                for (v in values) arr.put(v)
                client.putTags(subscriberId, JSONObject().put("values", arr))
                log("verbose", "tags upserted (values) count=${values.size}")
            } catch (error: Exception) {
                logFailure("error", "addTags failed", error)
            }
        }
        return true
    }

    fun removeTags(keys: List<String>?, values: List<String>?): Boolean {
        val subscriberId = storage.subscriberId
        if (subscriberId == null) {
            log("verbose", "removeTags skipped: no subscriberId yet")
            return false
        }
        executor.execute {
            try {
                val client = apiOrNull() ?: return@execute log("error", "removeTags failed: SDK not configured")
                val body = JSONObject()
                // keys wins when both lists are given; values is used only when keys is null or
                // empty. If both are empty, nothing is sent, although the method already returned
                // true.
                when {
                    !keys.isNullOrEmpty() -> {
                        val arr = JSONArray()
                        for (k in keys) arr.put(k)
                        body.put("keys", arr)
                    }
                    !values.isNullOrEmpty() -> {
                        val arr = JSONArray()
                        for (v in values) arr.put(v)
                        body.put("values", arr)
                    }
                    else -> return@execute
                }
                client.deleteTags(subscriberId, body)
                log("verbose", "tags removed")
            } catch (error: Exception) {
                logFailure("error", "removeTags failed", error)
            }
        }
        return true
    }

    fun addAliases(aliases: Map<String, String>): Boolean {
        // Same subscriberId gating and return meaning as the tag methods; aliases go as a flat
        // key-to-value object.
        val subscriberId = storage.subscriberId
        if (subscriberId == null) {
            log("verbose", "addAliases skipped: no subscriberId yet")
            return false
        }
        executor.execute {
            try {
                val client = apiOrNull() ?: return@execute log("error", "addAliases failed: SDK not configured")
                val obj = JSONObject()
                for ((k, v) in aliases) obj.put(k, v)
                client.putAliases(subscriberId, obj)
                log("verbose", "aliases upserted count=${aliases.size}")
            } catch (error: Exception) {
                logFailure("error", "addAliases failed", error)
            }
        }
        return true
    }

    fun removeAlias(key: String): Boolean {
        val subscriberId = storage.subscriberId
        if (subscriberId == null) {
            log("verbose", "removeAlias skipped: no subscriberId yet")
            return false
        }
        executor.execute {
            try {
                val client = apiOrNull() ?: return@execute log("error", "removeAlias failed: SDK not configured")
                // key is passed on unchecked, so a blank key still produces a request.
                client.deleteAlias(subscriberId, key)
                log("verbose", "alias removed key=$key")
            } catch (error: Exception) {
                logFailure("error", "removeAlias failed", error)
            }
        }
        return true
    }

    /**
     * Best-effort delivery engagement (`clicked` / `buttonClicked`) to the Collect API.
     * Gated on configured client; never throws.
     */
    fun trackEngagement(zalsalioNotificationId: String, type: String, buttonId: String? = null) {
        // Blank ids and any unsupported type return before any config lookup.
        if (zalsalioNotificationId.isBlank()) return
        if (type != "clicked" && type != "buttonClicked") {
            log("verbose", "engagement skipped unsupported type=$type id=$zalsalioNotificationId")
            return
        }

        if (appId.isNullOrBlank()) {
            appId = storage.appId
        }
        if (apiBaseUrl.isNullOrBlank()) {
            apiBaseUrl = storage.apiBaseUrl
        }
        // Checked on the calling thread, so an unconfigured SDK queues nothing. apiOrNull is
        // called again inside the task, and the event is dropped if it is null by then.
        if (apiOrNull() == null) {
            log("verbose", "engagement $type skipped: SDK not configured id=$zalsalioNotificationId")
            return
        }

        // subscriberId is optional, so an event from a not-yet-registered install is still sent
        // without it.
        val subscriberId = storage.subscriberId
        executor.execute {
            try {
                val body = JSONObject().apply {
                    put("type", type)
                    if (!subscriberId.isNullOrBlank()) {
                        put("subscriberId", subscriberId)
                    }
                    put("platform", "android")
                    val subscriptionId = storage.subscriptionId
                    if (subscriptionId.isNotBlank()) {
                        put("subscriptionId", subscriptionId)
                    }
                    // buttonId is ignored for plain clicked events.
                    if (type == "buttonClicked" && !buttonId.isNullOrBlank()) {
                        put("buttonId", buttonId)
                    }
                }
                apiOrNull()?.trackNotificationEvent(zalsalioNotificationId, body)
                log("verbose", "engagement $type id=$zalsalioNotificationId")
            } catch (error: Exception) {
                logFailure("verbose", "engagement $type failed", error)
            }
        }
    }

    private fun softUnsubscribeOnly(pushOnly: Boolean) {
        // The server call and the follow-up both run on the executor, and the follow-up runs even
        // if the unsubscribe failed. With no subscriberId there is no request, and only the
        // listener is told.
        val subscriberId = storage.subscriberId
        executor.execute {
            try {
                if (subscriberId != null) {
                    apiOrNull()?.softUnsubscribe(subscriberId, pushOnly)
                }
            } catch (error: Exception) {
                logFailure("warn", "opt-out failed", error)
            }
            if (storage.subscriberId != null) {
                // Queues a second task behind this one. It re-reads storage, so it sends the
                // pushEnabled=false that the caller set.
                if (!storage.pushToken.isNullOrBlank()) syncSubscription()
            }
            emitSubscription()
        }
    }

    /** Foreground / background session instrumentation (SDK-wide). */

    fun appResumed() {
        isInForeground = true
        // The pending end is cancelled before the grace check, so the delayed end does not fire
        // for a session that continues.
        pendingEndSession?.let { mainHandler.removeCallbacks(it) }
        pendingEndSession = null
        val backgroundedAt = lastBackgroundedAtMs
        lastBackgroundedAtMs = 0L
        // Example: paused at t=0 and resumed at t=20s with the session active, the same session
        // continues. Resumed at t=40s, the delayed end already ran at t=30s and cleared
        // sessionActive, so a new session starts.
        val withinGrace =
            backgroundedAt > 0 && System.currentTimeMillis() - backgroundedAt < SESSION_GRACE_MS
        if (withinGrace && sessionActive) {
            // Quick background/foreground toggle: continue the same session (no new start).
            storage.lastSessionBackgroundedAtMs = 0L
            log("verbose", "session grace: continued without new start")
        } else {
            // Async end of any prior orphaned session, then a fresh start.
            finalizeOrphanedSessionIfNeeded()
            startSessionIfNeeded()
        }
        // Sent on every resume, including continued sessions, provided registration exists.
        heartbeat()
    }

    fun appPaused() {
        isInForeground = false
        // With no active session nothing is scheduled. The background time is also stored, so a
        // later process can end this session at the real background time.
        if (!sessionActive) return
        val now = System.currentTimeMillis()
        lastBackgroundedAtMs = now
        storage.lastSessionBackgroundedAtMs = now
        pendingEndSession?.let { mainHandler.removeCallbacks(it) }
        val end = Runnable {
            pendingEndSession = null
            endSessionIfNeeded(force = false)
        }
        pendingEndSession = end
        // The end fires 30 s later on the main thread; endSessionIfNeeded then queues the request
        // on the executor.
        mainHandler.postDelayed(end, SESSION_GRACE_MS)
    }

    /** Cancels the pending grace end and sends `end` synchronously (waits up to 4s). */
    fun flushSessionEnd() {
        pendingEndSession?.let { mainHandler.removeCallbacks(it) }
        pendingEndSession = null
        // Force mode blocks the caller until the request finishes or 4 s pass. Earlier tasks still
        // in the executor queue count against that wait.
        endSessionIfNeeded(force = true)
    }

    /**
     * Read straight from storage on the calling thread; it is the same map the listener receives.
     */
    fun getPushSubscription(): Map<String, Any?> = storage.subscriptionMap()

    fun isAppInForeground(): Boolean = isInForeground

    fun log(level: String, message: String) {
        val order = listOf("none", "error", "warn", "info", "verbose")
        val current = order.indexOf(logLevel).coerceAtLeast(0)
        val msgLevel = order.indexOf(level).coerceAtLeast(0)
        // Ranks run none=0, error=1, warn=2, info=3, verbose=4. Example: with current=warn(2),
        // error and warn pass while info(3) and verbose(4) are dropped. An unknown message level
        // ranks 0 and is dropped.
        if (msgLevel == 0 || current == 0 || msgLevel > current) return
        // Strip secret-shaped substrings before anything reaches logcat.
        val safe = ZalsalioLogSanitizer.sanitize(message)
        // Anything other than error, warn or info, including verbose, is written at debug level.
        when (level) {
            "error" -> Log.e(TAG, safe)
            "warn" -> Log.w(TAG, safe)
            "info" -> Log.i(TAG, safe)
            else -> Log.d(TAG, safe)
        }
    }

    /**
     * Failure-path log helper: sanitizes the whole message then appends a sanitized
     * [ZalsalioLogSanitizer.describeFailure] of the throwable.
     */
    private fun logFailure(level: String, context: String, error: Throwable) {
        log(level, "$context: ${ZalsalioLogSanitizer.describeFailure(error)}")
    }

    // Synchronized, so the foreground and a sync pass can't both start a session.
    @Synchronized
    private fun startSessionIfNeeded() {
        // Requires both a subscriberId and a non-blank subscriptionId. Because the sync loop also
        // calls this while foregrounded, the first session starts as soon as registration
        // succeeds.
        val subscriberId = storage.subscriberId ?: return
        val subscriptionId = storage.subscriptionId
        if (subscriptionId.isBlank()) return
        if (sessionActive) return

        // State is set before the request is queued, so a failed start request still counts as an
        // active session and is not retried.
        sessionActive = true
        sessionStartedAtMs = System.currentTimeMillis()
        lastBackgroundedAtMs = 0L
        // Also stored so that a session left open when the process dies can be ended on the next
        // resume.
        storage.activeSessionStartedAtMs = sessionStartedAtMs
        storage.lastSessionBackgroundedAtMs = 0L

        val body = ZalsalioSessionPayload.build("start", subscriptionId)
        executor.execute {
            try {
                apiOrNull()?.recordSession(subscriberId, body)
                log("verbose", "session start")
            } catch (error: Exception) {
                logFailure("verbose", "session start failed", error)
            }
        }
    }

    /**
     * Send `end`. [force] = true → synchronous (waits up to 4s).
     * [force] = false → enqueue on [executor] (background grace / opportunistic).
     */
    private fun endSessionIfNeeded(force: Boolean) {
        // The in-memory start time wins; the stored one covers a session begun by an earlier
        // process. Example: start 1,000,000 ms, backgrounded 1,060,000, now 1,300,000 gives
        // endedAt 1,060,000, so the 240 s spent in background are not passed to durationSeconds.
        val startedAt = sessionStartedAtMs.takeIf { it > 0L } ?: storage.activeSessionStartedAtMs
        if (startedAt <= 0L) {
            clearSessionState()
            return
        }
        val subscriberId = storage.subscriberId
        val subscriptionId = storage.subscriptionId
        val now = System.currentTimeMillis()
        val backgrounded = storage.lastSessionBackgroundedAtMs
        // Only a background time from 1 up to now-1 counts; zero or a later value falls back to
        // now.
        val endedAt = if (backgrounded in 1 until now) backgrounded else now
        val durationSeconds = ZalsalioSessionPayload.durationSeconds(startedAt, endedAt)
        // Cleared before the id check and the send, so a missing id or a failed request still ends
        // the session locally and is never resent.
        clearSessionState()

        if (subscriberId.isNullOrBlank() || subscriptionId.isBlank()) {
            log("verbose", "session end skipped: missing subscriberId/subscriptionId")
            return
        }

        val body = ZalsalioSessionPayload.build("end", subscriptionId, durationSeconds)
        val post = {
            try {
                apiOrNull()?.recordSession(subscriberId, body)
                log("verbose", "session end")
            } catch (error: Exception) {
                logFailure("verbose", "session end failed", error)
            }
        }
        if (force) {
            val done = CountDownLatch(1)
            // The finally releases the latch even if post throws, so the caller never waits past
            // the task.
            executor.execute {
                try {
                    post()
                } finally {
                    done.countDown()
                }
            }
            try {
                // The timeout result is ignored: after 4 s the caller moves on, and the request
                // may still complete later on the executor.
                done.await(4, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so the caller's thread still sees the interruption.
                Thread.currentThread().interrupt()
            }
        } else {
            executor.execute(post)
        }
    }

    private fun finalizeOrphanedSessionIfNeeded() {
        // Covers a session still active in memory and one present only as a stored start time; the
        // end is queued, not awaited.
        val hasActive = sessionActive || storage.activeSessionStartedAtMs > 0L
        if (!hasActive) return
        endSessionIfNeeded(force = false)
    }

    /**
     * Resets the memory and stored session fields together, so endSessionIfNeeded and appResumed
     * both see no session afterwards.
     */
    private fun clearSessionState() {
        sessionActive = false
        sessionStartedAtMs = 0L
        lastBackgroundedAtMs = 0L
        storage.clearActiveSession()
    }

    private fun fetchTokenAndSync() {
        try {
            // Bootstrap runs on the calling thread. The token then arrives through the success
            // listener, which stores it and triggers a sync; a failed fetch is only logged and
            // nothing retries it.
            if (!ensurePushBootstrap()) {
                log(
                    "error",
                    "Push transport not ready \u2014 no push token. Fix: ZalsaLio Settings \u2192 Sync push client config. Skipping register.",
                )
                return
            }
            val tokenTask = ZalsalioPushBootstrap.messaging(context).token
            tokenTask.addOnSuccessListener { token ->
                if (token.isNullOrBlank()) {
                    log("error", "Empty push token \u2014 skipping register")
                    return@addOnSuccessListener
                }
                storage.pushToken = token
                log("verbose", "push token ready")
                // When opted out, pushEnabled keeps the false set by the opt-out, but the sync
                // still runs so the server learns the current token.
                if (!storage.explicitlyOptedOut) {
                    val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                    storage.pushEnabled = enabled
                }
                syncSubscription()
            }.addOnFailureListener { error ->
                logFailure("error", "Push token fetch failed", error)
            }
        } catch (error: Exception) {
            logFailure("error", "Push registration failed", error)
        }
    }

    /**
     * Ensures Firebase has valid [FirebaseOptions].
     *
     * Resolution order:
     *  1. Live fetch of the push client config.
     *  2. On a Collect auth failure → rethrow [ZalsalioHttpException] when
     *     [throwOnCollectAuthFailure] is true, otherwise log and return false.
     *  3. Fall back to the cached push client options.
     */
    private fun ensurePushBootstrap(throwOnCollectAuthFailure: Boolean = false): Boolean {
        val client = apiOrNull()
        if (client != null) {
            try {
                val json = client.fetchPushConfig()
                val options = ZalsalioPushBootstrap.optionsFromJson(json)
                // Null means the config was incomplete. It is not cached, and the cached copy
                // below is tried instead.
                if (options != null) {
                    // Cached only after it parsed into options, so a later start without the
                    // server can reuse it.
                    cachePushClientOptions(json)
                    // Returns whatever ensureInitialized reports; the cache is not consulted if
                    // that returns false.
                    return ZalsalioPushBootstrap.ensureInitialized(context, options)
                }
                log("error", "Incomplete push client config from ZalsaLio")
            } catch (error: ZalsalioHttpException) {
                if (error.isCollectAuthFailure) {
                    log("error", "Collect auth failed: ${error.code}")
                    if (throwOnCollectAuthFailure) throw error
                    // Unlike other errors, an auth failure skips the cached fallback.
                    return false
                }
                // Non-auth failure: log only.
                logFailure("verbose", "Push setup failed", error)
            } catch (error: Exception) {
                logFailure("verbose", "Push setup failed", error)
            }
        }

        // Fall back to previously cached push client options.
        val cached = storage.readPushClientOptions()
        if (cached != null) {
            log("verbose", "Using cached push client options")
            return ZalsalioPushBootstrap.ensureInitialized(context, cached)
        }
        // False when there is neither a server config nor a cache; fetchTokenAndSync then logs and
        // stops.
        return false
    }

    private fun cachePushClientOptions(json: JSONObject) {
        val root = ZalsalioPushBootstrap.pushConfigRoot(json)
        val apiKey = root.optString("apiKey", "")
        // Either key name is accepted for the app id and the sender id, and the first non-blank
        // one wins.
        val applicationId = root.optString("appId", "").ifBlank { root.optString("applicationId", "") }
        val projectId = root.optString("projectId", "")
        val messagingSenderId =
            root.optString("gcmSenderId", "").ifBlank { root.optString("messagingSenderId", "") }
        val storageBucket = root.optString("storageBucket", "").takeIf { it.isNotBlank() }
        // All four required fields must be non-blank, or nothing is saved and the previous cache
        // stays. A blank storageBucket is stored as null.
        if (
            apiKey.isNotBlank() &&
            applicationId.isNotBlank() &&
            projectId.isNotBlank() &&
            messagingSenderId.isNotBlank()
        ) {
            storage.savePushClientOptions(
                apiKey = apiKey,
                applicationId = applicationId,
                projectId = projectId,
                gcmSenderId = messagingSenderId,
                storageBucket = storageBucket,
            )
        }
    }

    /** Upsert the subscriber row, then register this install's push subscription. */
    private fun syncSubscription() {
        if (appId.isNullOrBlank()) {
            appId = storage.appId
        }
        if (apiBaseUrl.isNullOrBlank()) {
            apiBaseUrl = storage.apiBaseUrl
        }
        // Checked on the caller's thread before queuing, so an unconfigured or tokenless SDK
        // queues nothing.
        if (appId.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) {
            log("verbose", "Skip sync: not initialized yet")
            return
        }
        val pushToken = storage.pushToken
        if (pushToken.isNullOrBlank()) {
            log("verbose", "Skip sync: push token missing")
            return
        }
        executor.execute {
            if (!syncing.compareAndSet(false, true)) {
                pendingResync.set(true)
                return@execute
            }
            try {
                do {
                    // Cleared at the top of each pass, so only a request raised during this pass
                    // causes another one.
                    pendingResync.set(false)
                    val client = apiOrNull() ?: return@execute log("error", "couldn't sync with ZalsaLio: SDK not configured")
                    val token = storage.pushToken
                    if (token.isNullOrBlank()) {
                        log("verbose", "Skip sync: push token missing")
                        return@execute
                    }
                    val device = collectDeviceForWire()

                    val upsertBody = JSONObject().apply {
                        // Omitted on first registration; the response supplies it, and
                        // persistIdentityFromResponse stores it for the attach body below.
                        storage.subscriberId?.let { put("subscriberId", it) }
                        put("subscriptionId", storage.subscriptionId)
                        storage.email?.let { put("email", it) }
                        storage.name?.let { put("name", it) }
                        storage.phone?.let { put("phone", it) }
                        ZalsalioIdentityParser.putTokenFields(this, token)
                        put("pushEnabled", storage.pushEnabled)
                        put("device", device)
                    }
                    val response = client.upsertSubscriber(upsertBody)
                    persistIdentityFromResponse(response)

                    try {
                        val attachBody = JSONObject().apply {
                            storage.subscriberId?.let { put("subscriberId", it) }
                            put("subscriptionId", storage.subscriptionId)
                            put("channel", "push")
                            ZalsalioIdentityParser.putTokenFields(this, token)
                            put("pushEnabled", storage.pushEnabled)
                            put("device", device)
                        }
                        val attach = client.upsertSubscription(attachBody)
                        // Attach failures don't fail the pass: the user is still logged as synced,
                        // listeners are notified, and a session may start.
                        persistIdentityFromResponse(attach)
                    } catch (error: ZalsalioHttpException) {
                        handleUpsertSubscriptionError(error)
                    } catch (error: Exception) {
                        logFailure("verbose", "subscription sync soft-failed", error)
                    }

                    log("verbose", "user synced")
                    emitSubscription()
                    // Starts a foreground session as soon as a subscriberId exists, instead of
                    // waiting for the next resume.
                    if (isInForeground) startSessionIfNeeded()
                } while (pendingResync.get())
            } catch (error: Exception) {
                // A failed subscriber upsert lands here, skipping the emit and the session start
                // for this pass.
                logFailure("error", "couldn't sync with ZalsaLio", error)
            } finally {
                syncing.set(false)
                if (pendingResync.get()) {
                    // Coalesced rapid triggers; run one more pass with latest storage.
                    syncSubscription()
                }
            }
        }
    }

    private fun handleUpsertSubscriptionError(error: ZalsalioHttpException) {
        // The token is cleared and a resync is flagged before fetching a new one, so the next pass
        // waits for the fresh token instead of reusing the rejected one. The rejected token is
        // deleted first, as the fetch would otherwise return it again.
        if (ZalsalioApiErrorParser.isPushTokenInUse(error.code, error.statusCode)) {
            log("warn", "pushTokenInUse \u2014 refreshing push token and retrying sync")
            storage.pushToken = null
            pendingResync.set(true)
            try {
                // The completion listener runs on the executor whether or not the delete
                // succeeded, so a new token fetch is tried either way.
                ZalsalioPushBootstrap.messaging(context).deleteToken()
                    .addOnCompleteListener(executor) { fetchTokenAndSync() }
            } catch (error: Exception) {
                logFailure("error", "Push registration failed", error)
            }
            return
        }
        if (error.statusCode >= 500) {
            logFailure("verbose", "subscription sync soft-failed", error)
            return
        }
        error.code?.takeIf { it.isNotBlank() }?.let {
            log("warn", "subscription sync failed ($it)")
            return
        }
        logFailure("verbose", "subscription sync soft-failed", error)
    }

    private fun persistIdentityFromResponse(response: JSONObject) {
        // Blank or missing fields never overwrite stored ones, so a response with only
        // subscriberId leaves the stored subscriptionId unchanged.
        val state = ZalsalioIdentityParser.parseUpsertResponse(response)
        if (!state.subscriberId.isNullOrBlank()) storage.subscriberId = state.subscriberId
        if (!state.pushSubscriptionId.isNullOrBlank()) storage.subscriptionId = state.pushSubscriptionId
        if (!state.emailSubscriptionId.isNullOrBlank()) storage.emailSubscriptionId = state.emailSubscriptionId
        if (!state.pushToken.isNullOrBlank()) {
            // Keep the local transport token; only fill it in when none is stored.
            if (storage.pushToken.isNullOrBlank()) storage.pushToken = state.pushToken
        }
    }

    private fun heartbeat() {
        // Does nothing when unregistered or unconfigured. subscriberId is captured now, but the
        // body reads storage on the executor, so it carries values written by tasks queued
        // earlier.
        val subscriberId = storage.subscriberId ?: return
        if (appId.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) return
        executor.execute {
            try {
                val client = apiOrNull() ?: return@execute
                val body = JSONObject().apply {
                    val subscriptionId = storage.subscriptionId
                    if (subscriptionId.isNotBlank()) put("subscriptionId", subscriptionId)
                    storage.pushToken?.let { ZalsalioIdentityParser.putTokenFields(this, it) }
                    put("pushEnabled", storage.pushEnabled)
                    put("device", collectDeviceForWire())
                }
                client.heartbeat(subscriberId, body)
                log("verbose", "heartbeat ok")
            } catch (error: Exception) {
                logFailure("verbose", "heartbeat failed", error)
            }
        }
    }

    /** Device info sent with upserts and heartbeats. */
    private fun collectDeviceForWire(): JSONObject = DeviceCollector.collect(context, sdkVersion)

    private fun apiOrNull(): ZalsalioApiClient? {
        // Builds a new client on every call and returns null when the app id or base URL is blank
        // in both memory and storage. Callers treat null as not configured.
        if (appId.isNullOrBlank()) {
            appId = storage.appId
        }
        if (apiBaseUrl.isNullOrBlank()) {
            apiBaseUrl = storage.apiBaseUrl
        }
        val id = appId
        val base = apiBaseUrl
        if (id.isNullOrBlank() || base.isNullOrBlank()) return null
        return ZalsalioApiClient(id, base, sdkVersion)
    }

    private fun emitSubscription() {
        // The snapshot is taken on the calling thread, so it shows storage at emit time even
        // though the listener runs later.
        val snapshot = storage.subscriptionMap()
        mainHandler.post {
            eventSink?.onSubscriptionChanged(snapshot)
        }
    }

    /**
     * fun interface, so callers can pass a lambda.
     */
    fun interface EventSink {
        fun onSubscriptionChanged(subscription: Map<String, Any?>)
    }

    companion object {
        private const val TAG = "ZalsaLio"

        @Volatile
        private var instance: ZalsalioSdk? = null

        fun getInstance(context: Context): ZalsalioSdk {
            // Double-checked locking on the volatile field creates one SDK per process. Later
            // calls ignore their context argument, and only the application context is kept.
            return instance ?: synchronized(this) {
                instance ?: ZalsalioSdk(context.applicationContext).also { instance = it }
            }
        }

        /** Grace window (30s in background) before a session `end` is sent. */
        private const val SESSION_GRACE_MS = 30_000L

        /** Best-effort extraction of the ZalsaLio notification id from a push payload. */
        fun extractZalsalioNotificationId(payload: Map<String, Any?>): String? {
            // Every top-level key is tried before the nested data map. Example:
            // {"id":"a","data":{"zalsalioNotificationId":"b"}} returns "a", because any top-level
            // match wins.
            val keys = listOf(
                "zalsalioNotificationId",
                "notifyNotificationId",
                "notificationId",
                "zalsalio_notification_id",
                "notify_notification_id",
                "notification_id",
                "id",
                "_id",
            )
            for (key in keys) {
                // Values are converted with toString, and blank results are skipped so the next
                // key is tried.
                val value = payload[key]?.toString()?.takeIf { it.isNotBlank() }
                if (value != null) return value
            }
            val data = payload["data"]
            if (data is Map<*, *>) {
                for (key in keys) {
                    val value = data[key]?.toString()?.takeIf { it.isNotBlank() }
                    if (value != null) return value
                }
            }
            return null
        }
    }
}
