/*
 * Reads and cancels drive transfer jobs through the components' invoke call, passing "drive", an
 * operation name and an empty argument object. `read` turns the status JSON into a
 * DriveTransferStatus, keeps only the four transfer types and clamps the byte counts. `cancel`
 * calls `read` first and sends the cancel operation only when the job id matches and cancellation
 * is allowed.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.sdk.DriveTransferStatus
import org.json.JSONArray
import org.json.JSONObject

internal object DriveTransferMonitor {
    const val MODULE_ID = "nelkano.drive"

    /** Reads the current drive transfer job, or null when no known transfer is running. */
    fun read(components: CompiledComponents, owner: String): DriveTransferStatus? {
        val status = call(components, owner, "status")
        val job = status.optJSONObject("job") ?: return null
        val type = job.optString("type")
        if (type !in transfers) return null
        val id = job.optString("id").takeIf(String::isNotBlank) ?: return null
        // Negative totals become 0, and done is clamped into 0..total, so with a total of 500 a
        // reported done of 700 reads as 500.
        val total = job.optLong("total").coerceAtLeast(0L)
        // A job counts as cancellable only while the status is busy, the job allows it, and the
        // phase is neither importing nor publishing.
        return DriveTransferStatus(
            id = id,
            phase = job.optString("phase"),
            message = job.optString("message").take(256),
            doneBytes = job.optLong("done").coerceIn(0L, total),
            totalBytes = total,
            cancellable = status.optBoolean("busy") &&
                job.optBoolean("cancellable") &&
                job.optString("phase") !in setOf("importing", "publishing"),
            kind = type
        )
    }

    /** Requests cancellation only when the current job has the given id and is cancellable. */
    fun cancel(components: CompiledComponents, owner: String, id: String): Boolean {
        val current = read(components, owner) ?: return false
        if (current.id != id || !current.cancellable) return false
        return call(components, owner, "cancel").optBoolean("cancelRequested")
    }

    private fun call(components: CompiledComponents, owner: String, operation: String): JSONObject =
        components.call(owner, "components.invoke", JSONArray().put("drive").put(operation).put(JSONObject())) as JSONObject

    private val transfers = setOf("download", "download-all", "upload", "upload-all")
}
