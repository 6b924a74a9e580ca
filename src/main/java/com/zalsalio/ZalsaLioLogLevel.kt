/*
 * Log verbosity levels; their lowercased names are what the SDK receives.
 */
package com.zalsalio

enum class ZalsaLioLogLevel {
    NONE,
    ERROR,
    WARN,
    INFO,
    VERBOSE,
}
