/*
 * Holds one library entry: its id, title, system, content reference, optional artwork and cover
 * slot, timestamps, runtime project and play time. Two shorter constructors let callers leave off
 * the trailing fields, and each ends at the primary constructor.
 */
package com.pelririo.nelkano.domain

data class GameDescriptor(
    val id: GameId,
    val title: String,
    val systemId: String,
    val content: ResourceRef,
    val artwork: VideoScreen? = null,
    val coverSlot: Int? = null,
    val lastPlayedAt: Long = 0,
    val addedAt: Long = 0,
    val runtimeProject: RuntimeProjectContent? = null,
    val playMillis: Long = 0,
) {
    /**
     * Eight-argument form: it passes a null runtime project into the nine-argument constructor,
     * which then fills play time with 0L.
     */
    constructor(
        id: GameId,
        title: String,
        systemId: String,
        content: ResourceRef,
        artwork: VideoScreen?,
        coverSlot: Int?,
        lastPlayedAt: Long,
        addedAt: Long,
    ) : this(id, title, systemId, content, artwork, coverSlot, lastPlayedAt, addedAt, null)

    /**
     * Passes play time as 0L, the same as the primary default.
     */
    constructor(
        id: GameId,
        title: String,
        systemId: String,
        content: ResourceRef,
        artwork: VideoScreen?,
        coverSlot: Int?,
        lastPlayedAt: Long,
        addedAt: Long,
        runtimeProject: RuntimeProjectContent?,
    ) : this(id, title, systemId, content, artwork, coverSlot, lastPlayedAt, addedAt, runtimeProject, 0L)
}
