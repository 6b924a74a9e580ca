/*
 * Holds the log level, forwarding each change to the SDK once a context exists.
 */
package com.zalsalio

class ZalsaLioDebug {
    @Volatile
    var logLevel: ZalsaLioLogLevel = ZalsaLioLogLevel.WARN
        set(level) {
            field = level
            ZalsaLio.sdkOrNull()?.setLogLevel(level.name.lowercase())
        }
}
