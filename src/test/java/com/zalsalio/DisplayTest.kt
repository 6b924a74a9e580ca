/*
 * Checks that a delivered message posts a notification with its title, its body, a picture fetched
 * over https from a local server, and at most three of its four buttons.
 */
package com.zalsalio

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    @Test
    fun aMessageInTheBackgroundPostsItsTitleBodyButtonsAndPicture() {
        startApi()
        ZalsaLio.initialize(app, "demo-app")
        val images = startImageServer()

        deliver(
            "msg-1",
            "title" to "Sale",
            "body" to "Half price today",
            "imageUrl" to "https://127.0.0.1:${images.address.port}/image.png",
            "androidButtons" to """[{"id":"a","label":"Open"},{"id":"b","label":"Save"},{"id":"c","label":"Share"},{"id":"d","label":"Hide"}]""",
        )
        val notification = await { posted().firstOrNull() }

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT))
        // Four buttons are sent, and only the first three, in their order, become actions.
        assertEquals(listOf("Open", "Save", "Share"), notification.actions.map { it.title.toString() })
        // EXTRA_PICTURE is set here because the fetch worked. In DisplayRulesTest, a failed fetch
        // leaves the big-text style.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
        images.stop(0)
    }
}
