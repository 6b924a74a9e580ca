/*
 * Exception whose fixed message tells callers to initialize ZalsaLio first.
 */
package com.zalsalio.errors

class ZalsaLioNotInitializedException :
    ZalsaLioException("ZalsaLio is not initialized. Call ZalsaLio.initialize(context, appId) first.")
