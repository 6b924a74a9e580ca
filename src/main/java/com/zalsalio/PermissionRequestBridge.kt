/*
 * Requests the notification permission from an Activity and hands the yes/no answer to one stored
 * callback. The host activity must forward its permission result here. Only one request is tracked
 * at a time: a second request replaces the earlier callback, which then never runs.
 */
package com.zalsalio

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

object PermissionRequestBridge {
    private const val REQUEST_CODE = 5131348
    @Volatile
    private var pending: ((Boolean) -> Unit)? = null

    fun request(activity: Activity, callback: (Boolean) -> Unit) {
        pending = callback
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE,
        )
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val cb = pending ?: return false
        // The callback is cleared before it runs, so a repeated result for the same code returns
        // false instead of calling it twice.
        pending = null
        // An empty result array is reported as not granted.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        cb(granted)
        return true
    }
}
