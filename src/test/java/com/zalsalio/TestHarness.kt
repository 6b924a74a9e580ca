package com.zalsalio

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.zalsalio.internal.ZalsalioMessagingService
import com.zalsalio.stubs.ZalsalioApiStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/*
 * What the tests share: the API stand-in, the host app's and FCM's parts, and waiting for the
 * SDK's background work. Each test class runs in a process of its own (see surefire's reuseForks),
 * as the SDK's singletons keep the first Application they see.
 */

val DEMO_APP = ZalsalioApiStandIn.App("demo-app", "demo-api-key", "1:1234:android:demo", "demo-project", "1234")

val app: Application get() = RuntimeEnvironment.getApplication()

/** Starts the stand-in with [apps] and points the SDK at it. */
fun startApi(vararg apps: ZalsalioApiStandIn.App = arrayOf(DEMO_APP)): ZalsalioApiStandIn =
    ZalsalioApiStandIn(*apps).also { System.setProperty("zalsalio.apiBaseUrl", it.baseUrl) }

fun messagingService(): ZalsalioMessagingService =
    Robolectric.buildService(ZalsalioMessagingService::class.java).create().get()

/** Initializes the SDK and hands it an FCM token, as a started app does; returns the subscriber id. */
fun ZalsalioApiStandIn.initializeAndRegister(token: String = "fcm-token-1"): String {
    ZalsaLio.initialize(app, DEMO_APP.appId)
    messagingService().onNewToken(token)
    val subscriberId = await { ZalsaLio.user.subscriberId }
    awaitQuiet()
    return subscriberId
}

/** Runs the main looper and polls until [value] is non-null, for up to 10 seconds. */
fun <T> await(value: () -> T?): T {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(100)
    }
    throw AssertionError("timed out")
}

/** Waits until the stand-in has had no request for a second: the SDK's queued calls are done. */
fun ZalsalioApiStandIn.awaitQuiet() {
    var seen = -1
    while (seen != requests.size) {
        seen = requests.size
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1000)
    }
}

/** The requests after the first [from], as "METHOD path". */
fun ZalsalioApiStandIn.requestsSince(from: Int): List<String> =
    requests.drop(from).map { "${it.method} ${it.path}" }

/** The process coming to the foreground or going to the background. */
fun processEvent(event: Lifecycle.Event) {
    shadowOf(Looper.getMainLooper()).idle()
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)
}
