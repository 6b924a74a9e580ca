/*
 * Collects platform, model, OS, app version, SDK version, language and time zone into one JSON
 * object. collect reads the app's package info and picks a device name, then passes plain strings
 * to buildDeviceJson, which writes them under fixed keys. The device name comes from
 * resolveDeviceName, which weighs the global settings name, the first non-blank OEM system
 * property and Build.MODEL. Lookup failures become null or "unknown" rather than exceptions.
 */
package com.zalsalio.internal

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal object DeviceCollector {
    fun collect(context: Context, sdkVersion: String): JSONObject {
        // API 33 and later use the flags overload, and older versions use the int overload. A
        // missing package gives null, so appVer becomes "unknown".
        val packageInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            }
            else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        }
        catch (_: PackageManager.NameNotFoundException) {
            null
        }
        return buildDeviceJson(
            platform = "android",
            model = readDeviceName(context).name,
            os = "Android ${Build.VERSION.RELEASE}",
            appVer = packageInfo?.versionName ?: "unknown",
            sdkVer = sdkVersion,
            language = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
        )
    }

    fun buildDeviceJson(
        platform: String,
        model: String,
        os: String,
        appVer: String,
        sdkVer: String,
        language: String,
        timezone: String,
    ): JSONObject {
        // appVer and sdkVer are each written twice, under a short key and a long key, so both key
        // names carry the same value.
        return JSONObject()
            .put("platform", platform)
            .put("model", model)
            .put("os", os)
            .put("appVer", appVer)
            .put("sdkVer", sdkVer)
            .put("appVersion", appVer)
            .put("sdkVersion", sdkVer)
            .put("language", language)
            .put("timezone", timezone)
    }

    /**
     * name is the chosen label, and source records which input won: "settings", "market" or
     * "model".
     */
    internal data class ResolvedDeviceName(
        val name: String,
        val source: String,
    )

    // Prefers a user-set or marketing name that differs from the raw model, then falls back to the model.
    internal fun resolveDeviceName(
        globalName: String?,
        marketName: String?,
        modelFallback: String?,
    ): ResolvedDeviceName {
        val model = modelFallback.orEmpty().trim()
        val global = globalName.orEmpty().trim()
        val market = marketName.orEmpty().trim()
        /**
         * Example: global "Pixel 8" with model "PIXEL 8" skips the first branch because they match
         * ignoring case, so market "Google Pixel 8" wins. If market also matched the model, global
         * would still win in the third branch. If all inputs are blank, the result is "unknown".
         */
        return when {
            global.isNotEmpty() && !global.equals(model, ignoreCase = true) ->
                ResolvedDeviceName(name = global, source = "settings")
            market.isNotEmpty() && !market.equals(model, ignoreCase = true) ->
                ResolvedDeviceName(name = market, source = "market")
            global.isNotEmpty() -> ResolvedDeviceName(name = global, source = "settings")
            else -> ResolvedDeviceName(name = model.ifEmpty { "unknown" }, source = "model")
        }
    }

    internal fun readDeviceName(context: Context): ResolvedDeviceName {
        return resolveDeviceName(
            globalName = readGlobalDeviceName(context),
            marketName = readOemMarketName(),
            modelFallback = Build.MODEL,
        )
    }

    private fun readGlobalDeviceName(context: Context): String? {
        // device_name is read only on API 25 and later, and any exception during the read counts
        // as absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return null
        return try {
            Settings.Global.getString(context.contentResolver, "device_name")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keys are tried in list order, and the first non-blank value wins.
     */
    private val OEM_MARKET_NAME_KEYS = listOf(
        "ro.product.marketname",
        "ro.vendor.oplus.market.name",
        "ro.product.odm.marketname",
        "ro.config.marketing_name",
        "ro.product.vendor.marketname",
    )

    private fun readOemMarketName(): String? {
        for (key in OEM_MARKET_NAME_KEYS) {
            val value = systemProperty(key)
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    // Reads a system property through the hidden SystemProperties API via reflection.
    private fun systemProperty(key: String): String? {
        return try {
            val cls = Class.forName("android.os.SystemProperties")
            // The default argument is an empty string, and empty or whitespace results become
            // null, so an unset property reads as null.
            val get = cls.getMethod("get", String::class.java, String::class.java)
            (get.invoke(null, key, "") as? String)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }
}
