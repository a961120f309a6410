/*
 * Keeps at most one background transfer record and answers string-named calls about it. A start
 * call stores the record and launches ComponentTransferService, and undoes the store if the launch
 * throws. Status and progress calls from the matching owner and id get JSON whose stop field stays
 * null until stop() records a reason. Finish, or release() for the owner, clears the record. call,
 * stop and release are synchronized, so each check-then-set on current runs alone.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object ComponentTransfers {
    /**
     * Volatile so reads outside the synchronized methods see the latest record.
     */
    @Volatile var current: Transfer? = null
        private set

    data class Transfer(val owner: String, val id: String, val title: String, val upload: Boolean, val percent: Int = -1, val cancellable: Boolean = true, val stop: String? = null)

    @Synchronized fun call(context: Context, owner: String, visible: Boolean, title: String, method: String, args: JSONArray) = when (method) {
        "transferTask.supported" -> "true"
        else -> {
            require(args.length() == 1)
            val options = args.getJSONObject(0)
            val id = options.getString("id")
            // Accepts only 36 characters of lowercase hex digits and hyphens, such as a UUID
            // string.
            require(id.matches(Regex("[a-f0-9-]{36}")))
            if (method == "transferTask.start") {
                check(visible) { "drive-background-start-unavailable" }
                check(current == null) { "drive-background-busy" }
                current = Transfer(owner, id, title.take(80), options.getBoolean("upload"))
                try {
                    val intent = Intent(context, ComponentTransferService::class.java).putExtra("id", id)
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                } catch (error: RuntimeException) {
                    current = null
                    throw IllegalStateException("drive-background-start-unavailable", error)
                }
                "true"
            } else {
                // A record held by another owner or id counts as absent.
                val item = current?.takeIf { it.owner == owner && it.id == id }
                if (method == "transferTask.finish") {
                    // Returns true even when nothing matches.
                    if (item != null) current = null
                    "true"
                } else {
                    check(item != null) { "drive-background-paused" }
                    when (method) {
                        "transferTask.status" -> item
                        "transferTask.progress" -> item.copy(percent = options.getInt("percent").coerceIn(-1, 100), cancellable = options.getBoolean("cancellable")).also { current = it }
                        else -> throw IllegalArgumentException("Failed requirement.")
                    }.let { item -> JSONObject().put("stop", item.stop ?: JSONObject.NULL).toString() }
                }
            }
        }
    }

    @Synchronized fun stop(id: String?, reason: String) {
        // Keeps only the first reason, and drops cancelled while the last progress call set
        // cancellable false.
        current?.takeIf { it.id == id && it.stop == null }?.takeIf { reason != "cancelled" || it.cancellable }?.let { current = it.copy(stop = reason) }
    }

    @Synchronized fun release(owner: String) {
        if (current?.owner == owner) current = null
    }
}
