/*
 * Turns off the close animation on an Activity, using whichever API the running Android version
 * provides.
 */
package com.zalsalio.internal

import android.app.Activity
import android.os.Build

/** Disables the close transition animation. */
internal fun Activity.clearCloseTransition() {
    // overrideActivityTransition exists from API 34, and older versions fall back to the
    // deprecated call; 0 for both resources means no animation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        overrideActivityTransition(
            Activity.OVERRIDE_TRANSITION_CLOSE,
            0,
            0,
        )
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}
