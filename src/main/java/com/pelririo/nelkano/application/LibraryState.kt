package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.VideoScreen

/**
 * Defaults describe an empty, idle library with no import running; recentlyPlayed is computed on
 * each read from games rather than stored.
 */
data class LibraryState(
    val games: List<GameDescriptor> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
    val importRevision: Long = 0,
    val importingName: String? = null,
    /** Capture artwork, keyed by string id. */
    val captureArtwork: Map<String, VideoScreen> = emptyMap(),
    /** Progress of the running local import, if any. */
    val importTransfer: LocalImportTransfer? = null,
) {
    /** The ten most recently played games, newest first, ties broken by title. */
    val recentlyPlayed: List<GameDescriptor>
        get() = games
            .filter { it.lastPlayedAt > 0 }
            .sortedWith(compareByDescending<GameDescriptor> { it.lastPlayedAt }.thenBy { it.title })
            .take(10)
}
