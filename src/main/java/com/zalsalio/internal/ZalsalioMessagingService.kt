/*
 * Receives FCM token refreshes and messages, passes them to ZalsalioSdk and ZalsalioHostBridge,
 * and decides whether to post a tray notification. A message is flattened into one payload map,
 * emitted to the host, and then sent through showTrayIfNeeded to showLocalNotification. That
 * method builds the notification, its tap intent and its action buttons, and optionally fetches an
 * image on a background executor before posting. Every tap or button goes to
 * ZalsalioNotificationOpenActivity as an immutable PendingIntent carrying a freshly issued click
 * token and copies of the payload's scalar fields.
 */
package com.zalsalio.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * Handles FCM deliveries for Android: forwards tokens and messages to the SDK and the host
 * bridge, and posts tray notifications when appropriate.
 */
class ZalsalioMessagingService : FirebaseMessagingService() {

    /**
     * A single worker thread, so image downloads and the posts that follow them run one at a time
     * in arrival order, off the messaging callback thread.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        // Runs before any callback, so each new service instance calls
        // ZalsalioPushBootstrap.ensureFromCache with the application context before handling
        // tokens or messages.
        ZalsalioPushBootstrap.ensureFromCache(applicationContext)
    }

    override fun onDestroy() {
        // Queued image downloads and posts still run; the thread ends after them.
        io.shutdown()
        super.onDestroy()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        ZalsalioSdk.getInstance(applicationContext).onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Later puts win. A data key named "notificationId" replaces the messageId, and
        // notification title, body and imageUrl replace data keys of the same name. For example,
        // data {"title":"A"} with a notification title "B" ends with title "B".
        val payload = hashMapOf<String, Any?>().apply {
            put("notificationId", message.messageId)
            putAll(message.data)
            // Notification payload fields, when present.
            message.notification?.let { n ->
                n.title?.let { put("title", it) }
                n.body?.let { put("body", it) }
                n.imageUrl?.let { put("imageUrl", it) }
            }
            // Written last, so "data" always holds the extracted host data, even if the message
            // data has its own "data" key.
            put("data", ZalsalioHostBridge.extractHostAdditionalData(HashMap(message.data)))
        }
        val sdk = ZalsalioSdk.getInstance(applicationContext)
        // Both flags are read once here, and the foreground callback uses these captured values
        // rather than reading the SDK again when it fires.
        val showTray = sdk.showNotificationOnForeground
        val appInForeground = sdk.isAppInForeground()

        if (appInForeground) {
            // Foreground: the host listener may preventDefault; the tray is posted only when it
            // doesn't and foreground notifications are enabled.
            ZalsalioHostBridge.emitForeground(payload) { prevented ->
                showTrayIfNeeded(
                    appInForeground = appInForeground,
                    showNotificationOnForeground = showTray,
                    payload = payload,
                    preventDefault = prevented,
                )
            }
        } else {
            // Background / killed: the host is notified without a callback and the tray is always posted.
            ZalsalioHostBridge.emitForeground(payload, null)
            showTrayIfNeeded(
                appInForeground = appInForeground,
                showNotificationOnForeground = showTray,
                payload = payload,
                preventDefault = false,
            )
        }
    }

    /**
     * Posts the tray notification: always in the background, and in the foreground only when
     * the host enabled foreground notifications and did not call preventDefault.
     */
    private fun showTrayIfNeeded(
        appInForeground: Boolean,
        showNotificationOnForeground: Boolean,
        payload: HashMap<String, Any?>,
        preventDefault: Boolean = false,
    ) {
        // Background: always true. Foreground: true only when preventDefault is false and
        // showNotificationOnForeground is true, so foreground with prevented=true or
        // showTray=false posts nothing.
        val shouldShow = if (!appInForeground) true else (!preventDefault && showNotificationOnForeground)
        if (shouldShow) {
            showLocalNotification(payload)
        }
    }

    private fun showLocalNotification(payload: Map<String, Any?>) {
        ensureChannel()
        // Missing values fall back to "ZalsaLio" for the title and an empty body, and any
        // non-String value is shown through toString.
        val title = payload["title"]?.toString() ?: "ZalsaLio"
        val body = payload["body"]?.toString() ?: ""
        val imageUrl = payload["imageUrl"]?.toString()
        val launchUrl = payload["launchUrl"]?.toString()
        val zalsalioId = ZalsalioSdk.extractZalsalioNotificationId(payload)
        // The id is the hashCode of the ZalsaLio id when present, otherwise the low 32 bits of
        // the current time. Repeated deliveries with the same ZalsaLio id therefore replace one
        // tray entry.
        val notificationId = zalsalioId?.hashCode() ?: System.currentTimeMillis().toInt()
        // A zero result is swapped for a time-based value. The same number is later used as the
        // content PendingIntent request code and as the base for button request codes.
        val safeNotificationId = if (notificationId == 0) System.currentTimeMillis().toInt() else notificationId
        val contentIntent = buildContentIntent(payload, title, body, launchUrl, safeNotificationId)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(resolveSmallIcon())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            // Heads-up priority together with the channel's IMPORTANCE_HIGH.
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(
                NotificationCompat.DEFAULT_SOUND or
                    NotificationCompat.DEFAULT_VIBRATE or
                    NotificationCompat.DEFAULT_LIGHTS,
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Buttons are added before any image fetch, so they are present whether or not a picture
        // is attached.
        addActionButtons(builder, payload, safeNotificationId)

        val sdk = ZalsalioSdk.getInstance(applicationContext)
        if (!imageUrl.isNullOrBlank()) {
            // The builder is handed to the worker thread and not touched here again. The post
            // happens on that thread after the download finishes or fails.
            io.execute {
                val bitmap = downloadBitmap(imageUrl)
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?)
                            .setSummaryText(body),
                    )
                }
                // Posted whether or not the bitmap loaded. A failed download leaves the
                // BigTextStyle set earlier.
                postNotification(sdk, safeNotificationId, builder)
            }
        } else {
            postNotification(sdk, safeNotificationId, builder)
        }
    }

    /** Picks the first known notification drawable, then the app icon, then a system icon. */
    private fun resolveSmallIcon(): Int {
        // Drawables are checked in list order, and the first one found in this app's resources
        // wins. getIdentifier returns 0 for a missing name.
        val candidates = listOf("notification_icon", "ic_notification", "ic_stat_notify", "ic_stat_zalsalio")
        for (name in candidates) {
            val id = resources.getIdentifier(name, "drawable", packageName)
            if (id != 0) {
                return id
            }
        }
        val appIcon = applicationInfo.icon
        if (appIcon != 0) {
            return appIcon
        }
        return android.R.drawable.ic_dialog_info
    }

    private fun buildContentIntent(
        payload: Map<String, Any?>,
        title: String,
        body: String,
        launchUrl: String?,
        requestCode: Int,
    ): PendingIntent {
        // Each PendingIntent gets its own token, which the trampoline must consume before acting
        // on the tap.
        val clickToken = ZalsalioClickTokens.issue(this)
        val intent = newTrampolineIntent(requestCode).apply {
            action = ACTION_NOTIFICATION_OPEN
            putExtra(ZalsalioHostBridge.EXTRA_CLICK_TOKEN, clickToken)
            putExtra("title", title)
            putExtra("body", body)
            if (!launchUrl.isNullOrBlank()) {
                putExtra("launchUrl", launchUrl)
            }
            ZalsalioSdk.extractZalsalioNotificationId(payload)?.let {
                putExtra("zalsalioNotificationId", it)
            }
            // Copies the payload's scalar entries so the trampoline can rebuild the payload from
            // the intent extras.
            putExtrasFromPayload(this, payload)
        }
        return createActivityPendingIntent(requestCode, intent)
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
     * request code and an equal intent. FLAG_IMMUTABLE stops the receiver from changing the
     * intent.
     */
    private fun createActivityPendingIntent(requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    // Route tray taps through ZalsalioNotificationOpenActivity, which consumes the click token.
    private fun newTrampolineIntent(notificationId: Int): Intent =
        Intent(this, ZalsalioNotificationOpenActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP with
            // SINGLE_TOP reuses a running trampoline through onNewIntent.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            putExtra(ZalsalioHostBridge.EXTRA_ZALSALIO_CLICK, true)
            // Buttons pass the base id too, so every tap reports the tray notification's id and
            // not a button request code.
            putExtra(ZalsalioHostBridge.EXTRA_NOTIFICATION_ID, notificationId)
        }

    private fun addActionButtons(
        builder: NotificationCompat.Builder,
        payload: Map<String, Any?>,
        baseId: Int,
    ) {
        // Without an "androidButtons" entry, no actions are added.
        val raw = payload["androidButtons"]?.toString() ?: return
        try {
            val arr = JSONArray(raw)
            // Only the first three array entries are considered. Entries with a blank id or label
            // are skipped, but the index i is kept, so skipping entry 0 still gives entry 1 the
            // suffix ".1".
            for (i in 0 until minOf(arr.length(), 3)) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("id", "")
                val label = obj.optString("label", "")
                if (id.isBlank() || label.isBlank()) {
                    continue
                }
                val clickToken = ZalsalioClickTokens.issue(this)
                val intent = newTrampolineIntent(baseId).apply {
                    // Distinct filterEquals so PendingIntents do not collapse per button.
                    action = "$ACTION_NOTIFICATION_OPEN.$i"
                    putExtra(ZalsalioHostBridge.EXTRA_CLICK_TOKEN, clickToken)
                    putExtra("actionId", id)
                    putExtrasFromPayload(this, payload)
                }
                // Request codes are offset from the content intent. With baseId 100, the buttons
                // use 101, 102 and 103.
                val pending = createActivityPendingIntent(baseId + i + 1, intent)
                builder.addAction(0, label, pending)
            }
        } catch (_: Exception) {
            // ignore malformed buttons
        }
    }

    private fun putExtrasFromPayload(intent: Intent, payload: Map<String, Any?>) {
        payload.forEach { (key, value) ->
            if (value == null || key == "data") return@forEach
            // String, Boolean, Int and Long keep their types as extras. Anything else, such as a
            // Uri imageUrl, becomes its string form.
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
    }

    private fun postNotification(
        sdk: ZalsalioSdk,
        notificationId: Int,
        builder: NotificationCompat.Builder,
    ) {
        try {
            // With notifications blocked for the app, only a warning is logged, and exceptions
            // from notify are logged the same way instead of propagating.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                sdk.log("warn", "notifications disabled")
                return
            }
            NotificationManagerCompat.from(this).notify(notificationId, builder.build())
        } catch (error: Exception) {
            sdk.log("warn", "couldn't show notification: ${ZalsalioLogSanitizer.describeFailure(error)}")
        }
    }

    // Rich-media bounds: https only, 5s connect / 8s read timeout, bounded read of
    // MAX_IMAGE_BYTES and a downsample to at most MAX_IMAGE_EDGE px.
    private fun downloadBitmap(urlString: String): Bitmap? {
        return try {
            val url = URL(urlString.trim())
            // Anything other than https returns null before a connection is opened, and a
            // malformed URL is caught below as null.
            if (url.protocol?.lowercase(Locale.ROOT) != "https") {
                return null
            }
            val connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 8_000
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            try {
                // Reading responseCode sends the request. Any non-2xx status yields no image.
                if (connection.responseCode !in 200..299) {
                    return null
                }
                // contentLength is -1 when the server does not state it. That passes this check
                // and leaves the limit to BoundedInputStream.
                if (connection.contentLength > MAX_IMAGE_BYTES) {
                    return null
                }
                connection.inputStream.use { raw ->
                    val input = BoundedInputStream(raw, MAX_IMAGE_BYTES.toLong())
                    // Decoding happens in two passes over the same bytes. The first pass only
                    // fills outWidth and outHeight, and the second decodes using the computed
                    // sample size.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // A body that reaches the byte limit throws IOException from the bounded
                    // stream, which the outer catch turns into null.
                    val bytes = input.readBytes()
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    opts.inSampleSize = calculateInSampleSize(opts, MAX_IMAGE_EDGE, MAX_IMAGE_EDGE)
                    opts.inJustDecodeBounds = false
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Aborts the read once [maxBytes] flow through. */
    private class BoundedInputStream(
        private val input: InputStream,
        private val maxBytes: Long,
    ) : InputStream() {
        /**
         * Counts only bytes actually returned, so the limit tracks real data and ignores requested
         * lengths.
         */
        private var readCount = 0L

        override fun read(): Int {
            if (readCount >= maxBytes) throw java.io.IOException("image exceeds max size")
            val value = input.read()
            if (value >= 0) readCount++
            return value
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (readCount >= maxBytes) throw java.io.IOException("image exceeds max size")
            // Clamps the request to the bytes still allowed. With 100 left and len 8192, at most
            // 100 are read.
            val allowed = minOf(len.toLong(), maxBytes - readCount).toInt()
            val n = input.read(b, off, allowed)
            if (n > 0) readCount += n
            return n
        }

        override fun close() = input.close()
    }

    private fun calculateInSampleSize(opts: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Example: 4000x3000 with a 1024 limit gives halves of 2000x1500. Sample 1 passes both
        // checks and doubles to 2. Then 1000 < 1024 stops the loop, so the result is 2 and the
        // decode is 2000x1500.
        val (height, width) = opts.run { outHeight to outWidth }
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize.coerceAtLeast(1)
    }

    private fun ensureChannel() {
        // Channels exist only on API 26 and later. Older devices rely on the builder's priority
        // and defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = manager.getNotificationChannel(CHANNEL_ID)
        // Re-registering an existing channel updates its name and description but keeps the user's
        // importance, sound and vibration settings.
        if (existing != null) {
            existing.name = CHANNEL_NAME
            existing.description = CHANNEL_DESCRIPTION
            manager.createNotificationChannel(existing)
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = CHANNEL_DESCRIPTION
            enableVibration(true)
            // Zero delay, then buzz 250 ms, pause 250 ms and buzz 250 ms.
            vibrationPattern = longArrayOf(0, 250, 250, 250)
            enableLights(true)
            setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "zalsalio_push"
        private const val CHANNEL_NAME = "ZalsaLio Push"
        private const val CHANNEL_DESCRIPTION = "ZalsaLio push notifications"
        private const val ACTION_NOTIFICATION_OPEN = "com.zalsalio.internal.NOTIFICATION_OPEN"
        /**
         * The byte limit is used both against the declared Content-Length and as the
         * BoundedInputStream limit. The edge value is the target passed to calculateInSampleSize.
         */
        private const val MAX_IMAGE_BYTES = 1_500_000
        private const val MAX_IMAGE_EDGE = 1024
    }
}
