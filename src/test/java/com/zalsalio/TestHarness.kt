package com.zalsalio

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalsalio.internal.ZalsalioMessagingService
import com.zalsalio.internal.ZalsalioNotificationOpenActivity
import com.zalsalio.stubs.ZalsalioApiStandIn
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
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
fun ZalsalioApiStandIn.initializeAndRegister(): String {
    ZalsaLio.initialize(app, DEMO_APP.appId)
    messagingService().onNewToken("fcm-token-1")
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

/** FCM delivering a data message with [data] and the message id [id]. */
fun deliver(id: String, vararg data: Pair<String, String>) {
    val message = RemoteMessage.Builder("1234@fcm.googleapis.com").setMessageId(id)
    data.forEach { (key, value) -> message.addData(key, value) }
    messagingService().onMessageReceived(message.build())
}

fun posted(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** The user tapping the notification (or one of its buttons): the system starts its PendingIntent. */
fun tap(notification: Notification, button: Int? = null): Intent {
    val pending = if (button == null) notification.contentIntent else notification.actions[button].actionIntent
    val intent = shadowOf(pending).savedIntent
    Robolectric.buildActivity(ZalsalioNotificationOpenActivity::class.java, Intent(intent)).setup()
    return intent
}

/** Gives the host app a launcher activity, so that the SDK can open the app. */
fun installHostLauncher() {
    val launcher = ComponentName(app, "com.zalsalio.HostActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
        launcher,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
}

/**
 * An HTTPS server on 127.0.0.1 that serves a small PNG at /image.png, with a self-signed
 * certificate that this process trusts.
 */
fun startImageServer(): HttpsServer {
    val password = "changeit".toCharArray()
    val store = File.createTempFile("image-server", ".p12").apply { delete() }
    ProcessBuilder(
        File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
        "-alias", "local", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(password),
    ).inheritIO().start().waitFor()
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
        null,
    )
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        createContext("/image.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        start()
    }
}
