/*
 * Exports a game's first cover entry to the destination file after recovery and progress
 * validation. It returns whether any cover exists, along with a fingerprint of the cover entries
 * as the revision.
 */
package com.pelririo.nelkano.application

import java.io.File

import org.json.JSONObject

internal suspend fun FileGameTransferStore.buildCoverExport(gameId: String, destination: File): JSONObject {
    recover()
    val info = game(gameId)
    val content = content(info)
    val entries = coverEntries(info, content)
    val revision = fingerprint("cover", entries)
    validateProgress(entries)
    entries.firstOrNull()?.let {
        copy(it.source, destination)
        // The export fails if the copied file's hash differs from the entry's recorded hash.
        require(sha(destination) == it.sha) { "transfer-source-changed" }
    }
    return JSONObject().put("available", entries.isNotEmpty()).put("coverRevision", revision)
}
