/*
 * Persists SDK state in one private SharedPreferences file: app configuration, user identity, push
 * opt-in and token, session timestamps and the host's Firebase client options. Every getter reads
 * the preferences file directly, so no value is cached in this object and separate instances over
 * the same context see the same data. Most setters write with apply(), which updates the in-memory
 * preferences at once and flushes to disk in the background. The two session timestamps and
 * clearActiveSession use commit() instead. readPushClientOptions returns non-null only after
 * savePushClientOptions has stored all four required values.
 */
package com.zalsalio.internal

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.FirebaseOptions
import java.util.UUID

internal class ZalsalioStorage(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var appId: String?
        get() = prefs.getString(KEY_APP_ID, null)
        set(value) {
            // SharedPreferences treats putString with a null value like remove, so assigning null
            // clears the key; an empty string, unlike the identity setters below, is stored as is.
            prefs.edit().putString(KEY_APP_ID, value).apply()
        }

    var apiBaseUrl: String?
        get() = prefs.getString(KEY_API_BASE_URL, null)
        set(value) {
            prefs.edit().putString(KEY_API_BASE_URL, value).apply()
        }

    var subscriberId: String?
        get() = prefs.getString(KEY_SUBSCRIBER_ID, null)
        set(value) {
            // Null or empty both remove the key, so the getter never returns an empty string for
            // this field.
            if (value.isNullOrEmpty()) {
                prefs.edit().remove(KEY_SUBSCRIBER_ID).apply()
            } else {
                prefs.edit().putString(KEY_SUBSCRIBER_ID, value).apply()
            }
        }

    /**
     * The getter never returns null or blank: the first read with no stored value, or a blank one,
     * creates a random UUID and stores it, and later reads return that same value.
     */
    var subscriptionId: String
        get() {
            val current = prefs.getString(KEY_SUBSCRIPTION_ID, null)
            if (!current.isNullOrBlank()) return current

            val generated = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_SUBSCRIPTION_ID, generated).apply()
            return generated
        }
        set(value) {
            // Blank assignments are ignored, so this setter cannot clear the ID; a stored value
            // can only be replaced by another non-blank one.
            if (value.isBlank()) return
            prefs.edit().putString(KEY_SUBSCRIPTION_ID, value).apply()
        }

    var emailSubscriptionId: String?
        get() = prefs.getString(KEY_EMAIL_SUBSCRIPTION_ID, null)
        set(value) {
            if (value.isNullOrEmpty()) {
                prefs.edit().remove(KEY_EMAIL_SUBSCRIPTION_ID).apply()
            } else {
                prefs.edit().putString(KEY_EMAIL_SUBSCRIPTION_ID, value).apply()
            }
        }

    var externalId: String?
        get() = prefs.getString(KEY_EXTERNAL_ID, null)
        set(value) {
            if (value.isNullOrEmpty()) prefs.edit().remove(KEY_EXTERNAL_ID).apply()
            else prefs.edit().putString(KEY_EXTERNAL_ID, value).apply()
        }

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) {
            if (value.isNullOrEmpty()) prefs.edit().remove(KEY_EMAIL).apply()
            else prefs.edit().putString(KEY_EMAIL, value).apply()
        }

    var name: String?
        get() = prefs.getString(KEY_NAME, null)
        set(value) {
            if (value.isNullOrEmpty()) prefs.edit().remove(KEY_NAME).apply()
            else prefs.edit().putString(KEY_NAME, value).apply()
        }

    var phone: String?
        get() = prefs.getString(KEY_PHONE, null)
        set(value) {
            if (value.isNullOrEmpty()) prefs.edit().remove(KEY_PHONE).apply()
            else prefs.edit().putString(KEY_PHONE, value).apply()
        }

    /**
     * Removes only the user-identity fields and the email subscription ID in one edit;
     * subscriberId, subscriptionId, push flags, token and session keys are kept.
     */
    fun clearIdentity() {
        prefs.edit()
            .remove(KEY_EXTERNAL_ID)
            .remove(KEY_EMAIL)
            .remove(KEY_NAME)
            .remove(KEY_PHONE)
            .remove(KEY_EMAIL_SUBSCRIPTION_ID)
            .apply()
    }

    // Push opt-in for this install. explicitlyOptedOut additionally
    // records that the user chose to be off.
    var pushEnabled: Boolean
        get() =
            if (prefs.contains(KEY_PUSH_ENABLED)) {
                // Checking contains() first lets a stored false on the new key win over any legacy
                // value; the legacy flag is read only while the new key has never been written.
                prefs.getBoolean(KEY_PUSH_ENABLED, false)
            } else {
                // Fall back to the legacy pre-rename subscribed flag.
                prefs.getBoolean(KEY_SUBSCRIBED, false)
            }
        set(value) {
            // Writing the new key and removing the legacy one in the same edit migrates the flag
            // on any write, whether true or false.
            prefs.edit()
                .putBoolean(KEY_PUSH_ENABLED, value)
                .remove(KEY_SUBSCRIBED)
                .apply()
        }

    /**
     * Stored separately from pushEnabled; setting pushEnabled leaves this flag unchanged, and the
     * reverse holds too.
     */
    var explicitlyOptedOut: Boolean
        get() = prefs.getBoolean(KEY_EXPLICIT_OPT_OUT, false)
        set(value) {
            prefs.edit().putBoolean(KEY_EXPLICIT_OPT_OUT, value).apply()
        }


    var pushToken: String?
        get() = prefs.getString(KEY_FCM_TOKEN, null)
        set(value) {
            if (value.isNullOrEmpty()) {
                prefs.edit().remove(KEY_FCM_TOKEN).apply()
            } else {
                prefs.edit().putString(KEY_FCM_TOKEN, value).apply()
            }
        }

    /**
     * Defaults to true when never set, so foreground notifications are shown until turned off.
     */
    var showNotificationOnForeground: Boolean
        get() = prefs.getBoolean(KEY_SHOW_NOTIFICATION_ON_FOREGROUND, true)
        set(value) {
            prefs.edit().putBoolean(KEY_SHOW_NOTIFICATION_ON_FOREGROUND, value).apply()
        }

    // True once this install has been through the notification
    // permission prompt.
    var permissionPrompted: Boolean
        get() = prefs.getBoolean(KEY_PERMISSION_PROMPTED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_PERMISSION_PROMPTED, value).apply()
        }

    // Session-runtime keys.
    //
    // 0 / absent = no active session. Writes are synchronous (commit).

    var activeSessionStartedAtMs: Long
        get() = prefs.getLong(KEY_SESSION_STARTED_AT_MS, 0L)
        set(value) {
            // Zero or any negative value removes the key, so the getter reads 0 afterwards; for
            // example setting -5 clears the session start. commit() blocks until the write reaches
            // disk, and its boolean result is discarded.
            prefs.edit().apply {
                if (value <= 0L) remove(KEY_SESSION_STARTED_AT_MS)
                else putLong(KEY_SESSION_STARTED_AT_MS, value)
            }.commit()
        }

    var lastSessionBackgroundedAtMs: Long
        get() = prefs.getLong(KEY_SESSION_BACKGROUNDED_AT_MS, 0L)
        set(value) {
            prefs.edit().apply {
                if (value <= 0L) remove(KEY_SESSION_BACKGROUNDED_AT_MS)
                else putLong(KEY_SESSION_BACKGROUNDED_AT_MS, value)
            }.commit()
        }

    // Clears both session-runtime keys at once.
    fun clearActiveSession() {
        // Both keys go in one commit, so neither is left behind if the other was removed.
        prefs.edit()
            .remove(KEY_SESSION_STARTED_AT_MS)
            .remove(KEY_SESSION_BACKGROUNDED_AT_MS)
            .commit()
    }

    // Persists the host's Firebase client options so they can be
    // rebuilt later by readPushClientOptions.
    fun savePushClientOptions(
        apiKey: String,
        applicationId: String,
        projectId: String,
        gcmSenderId: String,
        storageBucket: String?,
    ) {
        // The inner apply { } is the Kotlin scope function choosing put or remove on the editor;
        // only the last apply() submits the edit.
        prefs.edit()
            .putString(KEY_FB_API_KEY, apiKey)
            .putString(KEY_FB_APP_ID, applicationId)
            .putString(KEY_FB_PROJECT_ID, projectId)
            .putString(KEY_FB_GCM_SENDER_ID, gcmSenderId)
            .apply {
                // Removing the old bucket when none is given keeps a value from an earlier save
                // from outliving the current options.
                if (storageBucket.isNullOrBlank()) {
                    remove(KEY_FB_STORAGE_BUCKET)
                } else {
                    putString(KEY_FB_STORAGE_BUCKET, storageBucket)
                }
            }
            .apply()
    }

    fun readPushClientOptions(): FirebaseOptions? {
        // Any one of the four required values missing yields null rather than a partly built
        // options object.
        val apiKey = prefs.getString(KEY_FB_API_KEY, null) ?: return null
        val applicationId = prefs.getString(KEY_FB_APP_ID, null) ?: return null
        val projectId = prefs.getString(KEY_FB_PROJECT_ID, null) ?: return null
        val gcmSenderId = prefs.getString(KEY_FB_GCM_SENDER_ID, null) ?: return null
        val storageBucket = prefs.getString(KEY_FB_STORAGE_BUCKET, null)
        val builder = FirebaseOptions.Builder()
            .setApiKey(apiKey)
            .setApplicationId(applicationId)
            .setProjectId(projectId)
            .setGcmSenderId(gcmSenderId)
        // A blank or absent bucket is left unset on the builder, matching how the save path
        // removes it.
        if (!storageBucket.isNullOrBlank()) builder.setStorageBucket(storageBucket)
        return builder.build()
    }

    /**
     * Removes all five Firebase keys, after which readPushClientOptions returns null.
     */
    fun clearPushClientOptions() {
        prefs.edit()
            .remove(KEY_FB_API_KEY)
            .remove(KEY_FB_APP_ID)
            .remove(KEY_FB_PROJECT_ID)
            .remove(KEY_FB_GCM_SENDER_ID)
            .remove(KEY_FB_STORAGE_BUCKET)
            .apply()
    }

    /**
     * Builds a new map from the current stored values on each call; optedIn goes through
     * pushEnabled, so it includes the legacy fallback.
     */
    fun subscriptionMap(): Map<String, Any?> =
        mapOf(
            "subscriberId" to subscriberId,
            "optedIn" to pushEnabled,
        )

    /**
     * These key strings are the names already written to disk; renaming one makes previously
     * stored values unreadable.
     */
    private companion object {
        const val PREFS_NAME = "zalsalio_android"
        const val KEY_APP_ID = "appId"
        const val KEY_API_BASE_URL = "apiBaseUrl"
        const val KEY_SUBSCRIBER_ID = "subscriberId"
        const val KEY_SUBSCRIPTION_ID = "subscriptionId"
        const val KEY_EMAIL_SUBSCRIPTION_ID = "emailSubscriptionId"
        const val KEY_EXTERNAL_ID = "externalId"
        const val KEY_EMAIL = "email"
        const val KEY_NAME = "name"
        const val KEY_PHONE = "phone"
        // Write path for the current install-level push opt-in flag
        // plus the legacy read path for the flag's pre-rename name;
        // the next write migrates a legacy value to the new key.
        const val KEY_PUSH_ENABLED = "pushEnabled"
        const val KEY_EXPLICIT_OPT_OUT = "explicitlyOptedOut"
        const val KEY_SUBSCRIBED = "subscribed"
        const val KEY_FCM_TOKEN = "fcmToken"
        const val KEY_SHOW_NOTIFICATION_ON_FOREGROUND = "showNotificationOnForeground"
        const val KEY_PERMISSION_PROMPTED = "permissionPrompted"
        const val KEY_SESSION_STARTED_AT_MS = "activeSessionStartedAtMs"
        const val KEY_SESSION_BACKGROUNDED_AT_MS = "lastSessionBackgroundedAtMs"
        const val KEY_FB_API_KEY = "firebaseApiKey"
        const val KEY_FB_APP_ID = "firebaseAppId"
        const val KEY_FB_PROJECT_ID = "firebaseProjectId"
        const val KEY_FB_GCM_SENDER_ID = "firebaseGcmSenderId"
        const val KEY_FB_STORAGE_BUCKET = "firebaseStorageBucket"
    }
}
