package com.pelririo.nelkano.application

import java.io.File

import org.json.JSONObject

internal suspend fun FileGameTransferStore.commitStep(
    replacements: List<Pair<File, File?>>,
    granted: () -> Boolean,
    publish: suspend () -> Unit,
    record: JSONObject,
    stage: File,
) {
    // Existing targets are moved into the stage's backup folder before the replacement takes their place.
    replacements.forEachIndexed { index, (target, source) ->
        check(granted()) { "module-revoked" }
        // Each index gets its own backup slot, so the i-th target's old file stays recoverable if
        // a later replacement fails.
        if (target.exists()) move(target, File(stage, "backup/$index"))
        if (source != null) move(source, target)
    }
    check(granted()) { "module-revoked" }
    // The grant is rechecked after all moves, so revocation mid-loop stops before anything is
    // published.
    publish()
    record.put("committed", true)
    journal(stage, record)
}
