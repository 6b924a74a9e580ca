package com.zalsalio.models

/** Receives a [ZalsaLioClickEvent] when the user taps a notification. */
fun interface ZalsaLioClickListener {
    /**
     * Called once per tap; event carries the tapped notification.
     */
    fun onClick(event: ZalsaLioClickEvent)
}
