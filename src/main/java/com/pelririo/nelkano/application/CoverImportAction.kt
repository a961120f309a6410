/*
 * Imports a new cover image for one game as a checked, staged transfer. After recovering the store
 * and checking access, it compares the cover fingerprint with the caller's expected revision. It
 * then copies the source into a fresh staging root and checks the copy's hash and the revision
 * again before the store commits.
 */
package com.pelririo.nelkano.application

import java.io.File

import org.json.JSONObject

class CoverImportAction(
    private val store: FileGameTransferStore,
    private val granted: () -> Boolean,
    private val gameId: String,
    private val expectedRevision: String,
    private val source: File
) {
    suspend fun importCover(): JSONObject {
        store.recover()
        if (!granted()) error("module-revoked")
        val descriptor = store.game(gameId)
        val content = store.content(descriptor)
        val areas = store.coverEntries(descriptor, content)
        // A mismatch means the cover changed since the caller read it, so the import stops before
        // anything is staged.
        if (store.fingerprint("cover", areas) != expectedRevision) throw IllegalArgumentException("transfer-cover-conflict")
        // Hashing the source before copying lets the later check catch a source that changed
        // during the copy.
        val staged = store.describe(listOf("cover.png" to source))
        store.validateProgress(staged)
        val targetFile = store.areas(descriptor, content).single { it.name == "cover.png" }.target
        val marker = store.areas(descriptor, content).single { it.name == "cover-slot.txt" }.target
        val root = store.stage()
        try {
            val copied = File(root, "cover.png")
            store.copy(source, copied)
            if (store.sha(copied) != staged.single().sha) throw IllegalArgumentException("transfer-source-changed")
            // The game may have changed while the cover was being staged, so the revision is checked again.
            val currentDescriptor = store.findGame(gameId)
            val revisionStillMatches = currentDescriptor?.content == descriptor.content && store.fingerprint("cover", store.coverEntries(descriptor, content)) == expectedRevision
            if (!revisionStillMatches) throw IllegalArgumentException("transfer-cover-conflict")
            // The cover target is paired with the staged copy, while its backup, new and marker
            // paths are listed with null.
            store.commit(
                root,
                gameId,
                "cover",
                listOf(
                    targetFile to copied,
                    File(targetFile.path + ".bak") to null,
                    File(targetFile.path + ".new") to null,
                    marker to null,
                    File(marker.path + ".bak") to null,
                    File(marker.path + ".new") to null
                ),
                granted,
                {}
            )
            return JSONObject().put("gameId", gameId).put("coverImported", true)
        } finally {
            // Runs after success and after any failure once staging has begun, so every attempt's
            // root reaches cleanup.
            store.cleanAttempt(root)
        }
    }
}
