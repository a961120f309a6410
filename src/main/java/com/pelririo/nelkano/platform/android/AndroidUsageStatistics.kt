/*
 * Builds a UsageStatistics whose consent and per-system totals are restored from a private
 * SharedPreferences file named by the caller. Consent has three states: null when the "allowed"
 * key is absent, otherwise the stored boolean. An AndroidUsageDelivery sharing the same
 * preferences is created, and its methods are wired in as the callbacks for sending samples,
 * consent changes, retries and saving totals.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.os.SystemClock
import com.pelririo.nelkano.application.SystemUsage
import com.pelririo.nelkano.application.UsageStatistics
import com.pelririo.nelkano.application.UsageStatisticsState
import org.json.JSONException
import org.json.JSONObject

internal fun androidUsageStatistics(
    context: Context,
    endpoint: String,
    preferenceName: String,
): UsageStatistics {
    val preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    // The contains check separates never answered (null) from refused (false), which getBoolean
    // alone would merge.
    val consent = if (preferences.contains("allowed")) {
        preferences.getBoolean("allowed", false)
    } else {
        null
    }
    // Unless consent is true, any stored "systems" string is ignored and totals start empty.
    val restored = if (consent == true) {
        readSystems(preferences.getString("systems", null))
    } else {
        emptyMap()
    }
    val delivery = AndroidUsageDelivery(
        preferences = preferences,
        allowed = consent == true,
        endpoint = endpoint,
    )
    return UsageStatistics(
        initial = UsageStatisticsState(allowed = consent, systems = restored),
        elapsedMillis = SystemClock::elapsedRealtime,
        wallMillis = System::currentTimeMillis,
        sendSample = delivery::enqueue,
        onConsentChanged = delivery::setAllowed,
        retryDelivery = delivery::flush,
        persist = delivery::saveTotals,
    )
}

/**
 * Parses a JSON object that maps each system key to an object with "sessions" and "active_ms". A
 * null or malformed string yields an empty map instead of throwing.
 */
private fun readSystems(value: String?): Map<String, SystemUsage> {
    if (value == null) return emptyMap()
    val json = try {
        JSONObject(value)
    } catch (e: JSONException) {
        return emptyMap()
    }
    val result = mutableMapOf<String, SystemUsage>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val system = keys.next()
        // Entries whose value is not a JSON object are skipped.
        val value = json.optJSONObject(system) ?: continue
        result[system] = SystemUsage(
            sessions = value.optLong("sessions").coerceAtLeast(0),
            activeMillis = value.optLong("active_ms").coerceAtLeast(0),
        )
    }
    return result
}
