package com.pelririo.nelkano.application

import java.io.File
import org.json.JSONObject

/**
 * Engine-specific gateway for inspecting, exporting and replacing saved games.
 */
interface GameTransferStore {
    suspend fun inspect(gameId: String): JSONObject
    val coverSupported: Boolean get() = false
    /**
     * Like applyCover, fails unless an implementation overrides it; coverSupported stays false by
     * default.
     */
    suspend fun exportCover(gameId: String, destination: File): JSONObject = error("transfer-cover-unavailable")
    /**
     * The granted callback lets the caller confirm before replacing, and expectedRevision may be
     * null.
     */
    suspend fun applyCover(gameId: String, source: File, expectedRevision: String?, granted: () -> Boolean): JSONObject = error("transfer-cover-unavailable")
    /**
     * Implementations that cannot provide a unique game identifier fail
     * instead of returning one.
     */
    suspend fun identify(gameId: String): JSONObject = error("game-identity-unavailable")
    /**
     * Writes a snapshot of the given kind into destination and describes it in the returned JSON.
     */
    suspend fun snapshot(gameId: String, kind: String, destination: File): JSONObject
    /**
     * Replaces saved data from manifest and directory; expectedRevision may be null.
     */
    suspend fun apply(manifest: JSONObject, directory: File, expectedRevision: String?, granted: () -> Boolean): JSONObject
    /** Defaults to the portable file names. */
    val fileNames: TransferFileNames get() = TransferFileNames.PORTABLE
    /** Does nothing by default. */
    suspend fun recoverPending() {}
}

/**
 * Envelope overhead plus 8 MiB (4 × 2 × 1,048,576 bytes) plus 24 bytes.
 */
val MAX_BATTERY_FILE_BYTES = ModuleSaveEnvelope.maximumOverheadBytes + 4 * 2 * 1_048_576 + 24
