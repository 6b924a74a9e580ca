/*
 * Checks when a delivered message is posted and how it falls back. With
 * showNotificationOnForeground off, nothing posts in the foreground. A missing title becomes
 * "ZalsaLio", bad button JSON gives no actions, an unusable picture keeps the big-text style, and
 * nothing posts while notifications are disabled.
 */
package com.zalsalio

import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DisplayRulesTest {
    @Test
    fun whenAndHowAMessageIsPosted() {
        startApi()
        // Passing showNotificationOnForeground = false is what suppresses the foreground post
        // checked next.
        ZalsaLio.initialize(app, "demo-app", showNotificationOnForeground = false)

        processEvent(ON_START)
        deliver("msg-1", "title" to "In the foreground")
        assertEquals(0, posted().size)

        processEvent(ON_STOP)
        deliver("msg-2", "body" to "No title", "androidButtons" to "[{not json")
        val untitled = await { posted().singleOrNull() }
        assertEquals("ZalsaLio", untitled.extras.getString(Notification.EXTRA_TITLE))
        assertNull(untitled.actions)

        // A picture that is not https, or can't be fetched, leaves the text notification.
        for (url in listOf("http://127.0.0.1:9/image.png", "https://127.0.0.1:9/image.png")) {
            // The count is taken before delivery, so the await waits for a new post and then
            // checks the latest one.
            val count = posted().size
            deliver("msg-$url", "title" to "Picture", "imageUrl" to url)
            val notification = await { posted().takeIf { it.size > count }?.last() }
            assertEquals("android.app.Notification\$BigTextStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE))
        }

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val count = posted().size
        deliver("msg-3", "title" to "Blocked")
        assertEquals(count, posted().size)
    }
}
