/*
 * Adapts public listener interfaces and the runtime notification permission to the internal host
 * bridge and SDK. Each added listener is wrapped in a lambda that maps the raw payload map to a
 * notification model, and that wrapper is stored keyed by the listener so the same lambda instance
 * can later be handed back to the bridge for removal. requestPermission and permissionStatus
 * branch on platform level: below API 33 only the app's notifications-enabled setting counts,
 * while from 33 on the POST_NOTIFICATIONS grant is combined with a stored prompted flag.
 */
package com.zalsalio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zalsalio.internal.ZalsalioHostBridge
import com.zalsalio.internal.ZalsalioStorage
import com.zalsalio.internal.NotificationPayloadMapper
import com.zalsalio.models.ZalsaLioClickEvent
import com.zalsalio.models.ZalsaLioClickListener
import com.zalsalio.models.ZalsaLioForegroundWillDisplayEvent
import com.zalsalio.models.ZalsaLioForegroundWillDisplayListener

class ZalsaLioNotifications {

    /**
     * Insertion-ordered maps from each public listener to the wrapper registered with the bridge;
     * without them removal could not find the lambda that was registered.
     */
    private val clickWrappers = LinkedHashMap<ZalsaLioClickListener, (Map<String, Any?>) -> Unit>()
    private val foregroundWrappers =
        LinkedHashMap<ZalsaLioForegroundWillDisplayListener, (Map<String, Any?>) -> Boolean>()

    fun addClickListener(listener: ZalsaLioClickListener) {
        val wrapper: (Map<String, Any?>) -> Unit = { payload ->
            listener.onClick(ZalsaLioClickEvent(NotificationPayloadMapper.toNotification(payload)))
        }
        // A listener added again replaces its earlier wrapper at the bridge.
        clickWrappers.put(listener, wrapper)?.let { ZalsalioHostBridge.removeClickListener(it) }
        ZalsalioHostBridge.addClickListener(wrapper)
    }

    fun removeClickListener(listener: ZalsaLioClickListener) {
        // A listener that was never added, or was already removed, is ignored.
        val wrapper = clickWrappers.remove(listener) ?: return
        ZalsalioHostBridge.removeClickListener(wrapper)
    }

    fun addForegroundWillDisplayListener(listener: ZalsaLioForegroundWillDisplayListener) {
        // The wrapper reports to the bridge whether the listener marked the event as prevented
        // during its callback.
        val wrapper: (Map<String, Any?>) -> Boolean = { payload ->
            val event = ZalsaLioForegroundWillDisplayEvent(
                NotificationPayloadMapper.toNotification(payload),
            )
            listener.onForegroundWillDisplay(event)
            event.isPrevented()
        }
        foregroundWrappers.put(listener, wrapper)?.let { ZalsalioHostBridge.removeForegroundListener(it) }
        ZalsalioHostBridge.addForegroundListener(wrapper)
    }

    fun removeForegroundWillDisplayListener(listener: ZalsaLioForegroundWillDisplayListener) {
        val wrapper = foregroundWrappers.remove(listener) ?: return
        ZalsalioHostBridge.removeForegroundListener(wrapper)
    }

    @JvmOverloads
    fun requestPermission(
        fallbackToSettings: Boolean = true,
        callback: (Boolean) -> Unit,
    ) {
        // Both throw before initialization, so in that case the callback is never called.
        val ctx = ZalsaLio.appContextOrThrow()
        val sdk = ZalsaLio.sdkOrThrow()

        // Below API 33 there is no runtime prompt, so the current enabled setting is reported at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val granted = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            sdk.onPermissionResult(granted)
            callback(granted)
            return
        }

        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            sdk.onPermissionResult(true)
            callback(true)
            return
        }

        // A request needs a current activity; without one the result is false and the SDK is not
        // told.
        val activity = ZalsalioHostBridge.currentActivity()
        if (activity == null) {
            callback(false)
            return
        }

        val storage = ZalsalioStorage(ctx)
        // The stored prompted flag separates a first request from a repeat. First call: flag
        // false, so the request is shown. After one denial the rationale check is true, so it is
        // shown again. Once the system stops showing it, rationale is false while the flag is set,
        // and the user is sent to settings instead.
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        )

        // Already asked and the system will no longer show the prompt: send the user to settings.
        if (fallbackToSettings && storage.permissionPrompted && !shouldShowRationale) {
            openNotificationSettings(activity)
            callback(false)
            return
        }

        // Set before the request, so a later call treats this one as already prompted whatever the
        // outcome.
        storage.permissionPrompted = true
        // The SDK learns the result before the caller's callback runs.
        PermissionRequestBridge.request(activity) { grantedResult ->
            sdk.onPermissionResult(grantedResult)
            callback(grantedResult)
        }
    }

    val permissionStatus: String
        get() {
            // Before any context exists the state is reported as not determined.
            val ctx = ZalsaLio.appContextOrNull() ?: return "notDetermined"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, a missing grant counts as denied only after this SDK has asked
                // once; before that it is not determined.
                return if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    "granted"
                } else if (ZalsalioStorage(ctx).permissionPrompted) {
                    "denied"
                } else {
                    "notDetermined"
                }
            }

            // Below API 33 there is no undetermined state: notifications are either enabled or
            // not.
            return if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) "granted" else "denied"
        }

    private fun openNotificationSettings(activity: Activity) {
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // If the per-app notification settings screen cannot be started, the general app
            // details screen for the same package is opened instead.
            activity.startActivity(intent)
        } catch (e: Exception) {
            val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(fallback)
        }
    }
}
