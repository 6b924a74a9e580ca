/*
 * Exposes the SDK's public entry point as a singleton that holds the application context and an
 * initialized flag, and forwards each operation to the internal SDK instance looked up from that
 * context. All SDK work runs on one single-threaded background executor, so calls run one at a
 * time in the order they were submitted, while the caller blocks for up to 60 seconds on each
 * result. initialize must succeed first: login, logout, optIn, optOut and refreshPushSubscription
 * throw the not-initialized exception until the flag is set. Failures reach the caller only as the
 * SDK's own exception types.
 */
package com.zalsalio

import android.content.Context
import com.zalsalio.errors.ZalsaLioCollectAuthException
import com.zalsalio.errors.ZalsaLioErrorCode
import com.zalsalio.errors.ZalsaLioNotInitializedException
import com.zalsalio.errors.ZalsaLioPlatformException
import com.zalsalio.internal.ZalsalioHostBridge
import com.zalsalio.internal.ZalsalioHttpException
import com.zalsalio.internal.ZalsalioLogSanitizer
import com.zalsalio.internal.ZalsalioSdk
import com.zalsalio.internal.ZalsalioStorage
import com.zalsalio.models.ZalsaLioPushSubscription
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ZalsaLio Android SDK for push notifications.
 *
 * ## Quick Start
 * ```kotlin
 * // 1. Initialize the SDK
 * ZalsaLio.initialize(context, "your-app-id")
 *
 * // 2. Set the logging level
 * ZalsaLio.debug.logLevel = ZalsaLioLogLevel.VERBOSE
 *
 * // 3. Identify the user
 * ZalsaLio.login("user-123")
 *
 * // 4. Ask for the notification permission
 * ZalsaLio.notifications.requestPermission { granted ->
 *     // Push is ready when granted == true
 * }
 * ```
 */
object ZalsaLio {

    /** Default API base URL; the system property `zalsalio.apiBaseUrl` points the SDK elsewhere. */
    private const val API_BASE_URL = "https://api.push-gateway.example"
    private const val SDK_VERSION = "0.1.0"

    val debug = ZalsaLioDebug()
    val user = ZalsaLioUser()
    val notifications = ZalsaLioNotifications()

    private val initialized = AtomicBoolean(false)
    /**
     * Single thread, so initialization and every later SDK call are serialized in submission
     * order.
     */
    private val bg = Executors.newSingleThreadExecutor()
    @Volatile private var appContext: Context? = null
    @Volatile private var appIdValue: String? = null

    val isInitialized: Boolean
        get() = initialized.get()

    val appId: String?
        get() = appIdValue

    val pushSubscription: ZalsaLioPushSubscription
        get() {
            // Does not require initialization: before a context exists it reports no subscriber
            // and not opted in, and missing or wrongly typed map entries fall back the same way.
            val sdk = sdkOrNull() ?: return ZalsaLioPushSubscription(null, false)
            val map = sdk.getPushSubscription()
            return ZalsaLioPushSubscription(
                subscriberId = map["subscriberId"] as? String,
                optedIn = map["optedIn"] as? Boolean ?: false,
            )
        }

    /**
     * Initialize the ZalsaLio SDK.
     *
     * Blocks for up to 60 seconds while the SDK initializes on the background executor.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        appId: String,
        showNotificationOnForeground: Boolean = true,
    ) {
        // Whitespace is trimmed first, so an appId made only of spaces fails the check below.
        val normalizedAppId = appId.trim()
        require(normalizedAppId.isNotEmpty()) { "appId is required" }

        // Only the application context is kept, so an Activity passed in is not held by this
        // singleton.
        val appCtx = context.applicationContext
        appContext = appCtx
        ZalsalioHostBridge.attach(appCtx)
        val sdk = ZalsalioSdk.getInstance(appCtx)

        // These settings are applied on the calling thread before the background initialization is
        // submitted, so they are in place when it runs.
        sdk.setLogLevel(debug.logLevel.name.lowercase())
        sdk.showNotificationOnForeground = showNotificationOnForeground

        val initFuture = bg.submit {
            sdk.initialize(normalizedAppId, System.getProperty("zalsalio.apiBaseUrl", API_BASE_URL), SDK_VERSION)
        }

        try {
            // Blocks the caller; a timeout or a failure inside the SDK lands here and is converted
            // by mapInitException.
            initFuture.get(60, TimeUnit.SECONDS)
        } catch (e: Exception) {
            throw mapInitException(e)
        }

        // The appId and ready flag are recorded only after initialization succeeded, so a thrown
        // exception leaves isInitialized false.
        this.appIdValue = normalizedAppId
        initialized.set(true)
        ZalsalioHostBridge.markReady()
    }

    /**
     * Identifies the current user by [externalId].
     */
    @JvmStatic
    fun login(externalId: String) {
        runSdk { it.login(externalId) }
    }

    /**
     * Clears the current user.
     */
    @JvmStatic
    fun logout() {
        runSdk { it.logout() }
    }

    @JvmStatic
    fun optOut() {
        runSdk { it.optOut() }
    }

    @JvmStatic
    fun optIn() {
        runSdk { it.optIn() }
    }

    @JvmStatic
    fun refreshPushSubscription(): ZalsaLioPushSubscription {
        ensureInitialized()
        return pushSubscription
    }

    internal fun appContextOrNull(): Context? = appContext
    internal fun appContextOrThrow(): Context {
        return appContext ?: throw ZalsaLioNotInitializedException()
    }

    /**
     * Needs only a context, not finished initialization; the getters and the log level setter use
     * it to do nothing quietly before initialize.
     */
    internal fun sdkOrNull(): ZalsalioSdk? {
        val ctx = appContext ?: return null
        return ZalsalioSdk.getInstance(ctx)
    }

    internal fun sdkOrThrow(): ZalsalioSdk {
        ensureInitialized()
        return ZalsalioSdk.getInstance(appContextOrThrow())
    }

    internal fun ensureInitialized() {
        if (!initialized.get()) throw ZalsaLioNotInitializedException()
    }

    /**
     * Runs block on the background executor and waits up to 60 seconds. Future.get wraps an
     * exception thrown by block in an ExecutionException, so its cause is unwrapped and reported;
     * a timeout has no cause and is reported as itself.
     */
    internal fun runSdk(block: (ZalsalioSdk) -> Unit) {
        ensureInitialized()
        val sdk = ZalsalioSdk.getInstance(appContextOrThrow())
        val future = bg.submit { block(sdk) }
        try {
            future.get(60, TimeUnit.SECONDS)
        } catch (e: Exception) {
            val root = e.cause ?: e
            throw ZalsaLioPlatformException(ZalsalioLogSanitizer.describeFailure(root), cause = root)
        }
    }

    /**
     * Each of these reads one stored user field through a new storage wrapper per call and returns
     * null before a context has been set.
     */
    internal fun cachedExternalId(): String? {
        return appContext?.let { ZalsalioStorage(it).externalId }
    }

    internal fun cachedEmail(): String? {
        return appContext?.let { ZalsalioStorage(it).email }
    }

    internal fun cachedName(): String? {
        return appContext?.let { ZalsalioStorage(it).name }
    }

    internal fun cachedPhone(): String? {
        return appContext?.let { ZalsalioStorage(it).phone }
    }

    private fun mapInitException(e: Exception): RuntimeException {
        // Walks the cause chain, for example an ExecutionException whose cause is the HTTP
        // exception, and takes the first HTTP exception found at any depth.
        val httpError = generateSequence(e as Throwable?) { it.cause }
            .firstNotNullOfOrNull { it as? ZalsalioHttpException }

        // A collect-auth failure with a known code becomes a typed exception; its message falls
        // back to the code's default text when the HTTP error carries none.
        if (httpError != null && httpError.isCollectAuthFailure && httpError.code != null) {
            return ZalsaLioCollectAuthException(
                code = httpError.code,
                message = httpError.message ?: ZalsaLioErrorCode.defaultMessage(httpError.code),
                cause = httpError,
            )
        }

        // Every other failure becomes a platform exception built from the unwrapped cause.
        val root = e.cause ?: e
        return ZalsaLioPlatformException(ZalsalioLogSanitizer.describeFailure(root), cause = root)
    }
}
