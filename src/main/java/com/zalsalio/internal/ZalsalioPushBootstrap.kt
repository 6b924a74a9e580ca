package com.zalsalio.internal

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Initializes (or reuses) the default Firebase/GCM app used for push registration.
 *
 * If another party initialized the *default* app with a different GCM sender,
 * push cannot mint tokens for the ZalsaLio project.
 */
internal object ZalsalioPushBootstrap {
    /**
     * Uses delivery `options` only when no Firebase/GCM app exists yet.
     *
     * - Apps that already initialized a default FCM project with a different
     *   sender may not be able to mint ZalsaLio tokens.
     * - A mismatch logs actionable guidance; the host still starts, but push
     *   setup may fail later.
     *
     * @return true when a usable ZalsaLio push app is available.
     */
    fun ensureInitialized(context: Context, options: FirebaseOptions): Boolean {
        val appContext = context.applicationContext
        val apps = FirebaseApp.getApps(appContext)
        // An existing default app is never replaced; it is only compared, so the supplied options
        // are ignored here.
        if (apps.isNotEmpty()) {
            return try {
                // getInstance reads the default app only, so a named app in the list with a
                // matching config is not considered.
                val current = FirebaseApp.getInstance().options
                // Both project id and sender id must match; a default app for another project
                // cannot mint tokens for this one.
                val compatible =
                    current.projectId == options.projectId &&
                        current.gcmSenderId == options.gcmSenderId
                if (!compatible) {
                    ZalsalioSdk.getInstance(appContext).log(
                        "error",
                        "Host push project (${current.projectId}) does not match ZalsaLio push project (${options.projectId}). " +
                            "Push will not work until the host uses ZalsaLio's push config or removes its own default push app.",
                    )
                }
                compatible
            } catch (exception: Exception) {
                ZalsalioSdk.getInstance(appContext).log(
                    "error",
                    "Push app already present but unreadable: ${ZalsalioLogSanitizer.describeFailure(exception)}",
                )
                // An unreadable existing app is treated as unusable rather than overwritten.
                false
            }
        }
        return try {
            // Only reached when no app exists yet; a failure here is logged and reported as false,
            // not thrown.
            FirebaseApp.initializeApp(appContext, options)
            true
        } catch (exception: Exception) {
            ZalsalioSdk.getInstance(appContext).log(
                "error",
                "Push app initialize failed: ${ZalsalioLogSanitizer.describeFailure(exception)}",
            )
            false
        }
    }

    /** Initializes from the cached delivery push client options when present. */
    fun ensureFromCache(context: Context): Boolean {
        val storage = ZalsalioStorage(context)
        // With no cached options, nothing is initialized and the result is false.
        val options = storage.readPushClientOptions() ?: return false
        return ensureInitialized(context, options)
    }

    /** Returns [FirebaseMessaging] after trying to initialize from the cached options. */
    fun messaging(context: Context): FirebaseMessaging {
        // The result is ignored; getInstance may still throw when no default app exists.
        ensureFromCache(context)
        return FirebaseMessaging.getInstance()
    }

    /** Builds GCM [FirebaseOptions] from delivery push client JSON, or null when incomplete. */
    fun optionsFromJson(json: JSONObject): FirebaseOptions? {
        val root = pushConfigRoot(json)
        val apiKey = root.optString("apiKey", "").trim()
        // appId and gcmSenderId fall back to alternate key names when the primary key is blank.
        val appId = root.optString("appId", "").ifBlank { root.optString("applicationId", "") }.trim()
        val projectId = root.optString("projectId", "").trim()
        val gcmSenderId =
            root.optString("gcmSenderId", "").ifBlank { root.optString("messagingSenderId", "") }.trim()
        val storageBucket = root.optString("storageBucket", "").trim().ifBlank { null }

        // These four are required; a blank storage bucket is optional and left unset.
        if (apiKey.isEmpty() || appId.isEmpty() || projectId.isEmpty() || gcmSenderId.isEmpty()) {
            return null
        }

        val builder =
            FirebaseOptions.Builder()
                .setApiKey(apiKey)
                .setApplicationId(appId)
                .setProjectId(projectId)
                .setGcmSenderId(gcmSenderId)
        if (!storageBucket.isNullOrEmpty()) {
            builder.setStorageBucket(storageBucket)
        }
        return builder.build()
    }

    fun pushConfigRoot(json: JSONObject): JSONObject =
        json.optJSONObject("push") ?: json.optJSONObject("firebase") ?: json
}
