/*
 * Handles a notification tap from start to finish. It cancels the shown notification, reports a
 * click or button-click engagement, then opens either an https link in a browser or the host app's
 * launcher activity. ZalsalioClickDestination picks the target. A browser launch that throws falls
 * through to the host-app path, and a host app that can't be started gives None. Host-app launches
 * carry a fresh token from ZalsalioClickTokens plus the flat payload fields as extras.
 */
package com.zalsalio.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationManagerCompat

internal object ZalsalioClickProcessor {
  enum class OpenResult {
    OpenedBrowser,
    OpenedApp,

    /** No activity could be started. */
    None,
  }

  /** Handles a notification tap: cancels the notification, tracks engagement and opens the destination. */
  fun handle(context: Context, payload: Map<String, Any?>, notificationId: Int? = null): OpenResult {
    val appContext = context.applicationContext
    val sdk = ZalsalioSdk.getInstance(appContext)

    // Int.MIN_VALUE is treated like a missing id, so no cancel is attempted for it.
    if (notificationId != null && notificationId != Int.MIN_VALUE) {
      try {
        NotificationManagerCompat.from(appContext).cancel(notificationId)
      } catch (_: Exception) {
        // Best-effort cleanup; click handling must still proceed.
      }
    }

    val actionId = ZalsalioClickDestination.readActionId(payload)
    // Engagement is reported before any launch, so it is sent even when opening fails.
    trackEngagement(sdk, payload, actionId)

    return when (val destination = ZalsalioClickDestination.resolve(payload, actionId)) {
      is ZalsalioClickDestination.Destination.Browser ->
        openBrowser(context, sdk, destination.url, payload)
      is ZalsalioClickDestination.Destination.App ->
        openHostApp(context, sdk, payload)
    }
  }

  private fun trackEngagement(sdk: ZalsalioSdk, payload: Map<String, Any?>, actionId: String?) {
    val notificationId = ZalsalioSdk.extractZalsalioNotificationId(payload)
    // Without a ZalsaLio notification id in the payload nothing is reported.
    if (notificationId.isNullOrBlank()) return

    if (!actionId.isNullOrBlank()) {
      sdk.trackEngagement(notificationId, "buttonClicked", actionId)
    } else {
      sdk.trackEngagement(notificationId, "clicked")
    }
  }

  private fun openBrowser(
    starter: Context,
    sdk: ZalsalioSdk,
    url: String,
    payload: Map<String, Any?>,
  ): OpenResult {
    val httpsUri = Uri.parse(url)
    val viewIntent = Intent(Intent.ACTION_VIEW, httpsUri)
    if (starter !is Activity) viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    try {
      startActivity(starter, viewIntent)
    } catch (error: Exception) {
      sdk.log("warn", "couldn't open link: ${ZalsalioLogSanitizer.describeFailure(error)}")
      // Fall back to the host app when the link cannot be opened.
      return openHostApp(starter, sdk, payload)
    }

    // Reached only when the browser started; a failed launch already returned through openHostApp,
    // so this bridge delivery happens on the browser path alone.
    ZalsalioHostBridge.deliverDetachedClick(starter.applicationContext, payload)
    return OpenResult.OpenedBrowser
  }

  private fun openHostApp(
    starter: Context,
    sdk: ZalsalioSdk,
    payload: Map<String, Any?>,
  ): OpenResult {
    val appContext = starter.applicationContext
    // getLaunchIntentForPackage returns null when the package has no launcher activity, which ends
    // in OpenResult.None.
    val launchIntent =
      appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.apply {
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
        // Bring an existing task forward instead of stacking another launcher activity.
        addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
        )
        putExtra(ZalsalioHostBridge.EXTRA_ZALSALIO_CLICK, true)
        // Each launch carries a fresh single-use token so the receiving side can check the intent
        // against ZalsalioClickTokens.
        putExtra(ZalsalioHostBridge.EXTRA_CLICK_TOKEN, ZalsalioClickTokens.issue(appContext))
        for ((key, value) in payload) {
          // The nested data map is skipped and nulls can't be extras; e.g. {title: "Hi", count: 3,
          // data: {...}} gives a String extra title and an Int extra count, while other types are
          // stringified.
          if (value == null || key == "data") continue
          when (value) {
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            else -> putExtra(key, value.toString())
          }
        }
      }
    if (launchIntent != null) {
      try {
        startActivity(starter, launchIntent)
        return OpenResult.OpenedApp
      } catch (error: Exception) {
        sdk.log("warn", "couldn't open app: ${ZalsalioLogSanitizer.describeFailure(error)}")
      }
    }
    // Also the result when startActivity threw for the launch intent.
    return OpenResult.None
  }

  private fun startActivity(starter: Context, intent: Intent) {
    if (starter is Activity) {
      starter.startActivity(intent)
    } else {
      // Starting from a non-Activity context requires a new task.
      if ((intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      starter.startActivity(intent)
    }
  }
}
