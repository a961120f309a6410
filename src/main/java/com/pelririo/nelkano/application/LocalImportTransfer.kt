package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameImportCopy

/** Progress of a local import. */
data class LocalImportTransfer(
    val phase: LocalImportPhase,
    val name: String? = null,
    val message: String? = null,
    /** Index of the game group being imported, out of [totalGroups]. */
    val groupIndex: Int = 0,
    val totalGroups: Int = 0,
    /** The file copy in progress, if any. */
    val copying: GameImportCopy? = null,
    /** Number of games imported so far, when known. */
    val importedGames: Int? = null,
)
