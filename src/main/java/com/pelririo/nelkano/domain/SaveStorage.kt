/*
 * Declares storage for each game's save slots, slot thumbnails, cover choice and gallery captures,
 * plus a check on whether a game may use save states. forBinding returns a SaveStorage for another
 * namespace, so the same calls can be made against any binding's storage. Slots are addressed by
 * game and integer slot, and captures by game and string id. Every member except forBinding and
 * canExportCaptures is a suspending call.
 */
package com.pelririo.nelkano.domain

/**
 * Returns false only when systemId is exactly "rpgmaker". The comparison is case-sensitive, so
 * every other value, including other casings, allows save states.
 */
fun GameDescriptor.allowsSaveStates(): Boolean = systemId != "rpgmaker"

/**
 * Save states (slots 0 to 6), their thumbnails, the chosen cover and the gallery captures of each game.
 */
interface SaveStorage {
    /** Storage bound to [binding]'s namespace; the shared storage for built-in cores. */
    fun forBinding(binding: CoreBinding?): SaveStorage
    suspend fun bindings(game: GameId): List<CoreBinding>
    suspend fun write(game: GameId, slot: Int, bytes: ByteArray)
    suspend fun writeCaptured(game: GameId, slot: Int, bytes: ByteArray, frame: VideoFrame?)
    suspend fun read(game: GameId, slot: Int): ByteArray?
    suspend fun remove(game: GameId, slot: Int)
    suspend fun slots(game: GameId): List<Int>
    suspend fun slotsForGames(games: Collection<GameId>): Map<GameId, List<Int>>
    suspend fun ageSeconds(game: GameId, slot: Int): Long?
    suspend fun hasThumbnail(game: GameId, slot: Int): Boolean
    suspend fun thumbnail(game: GameId, slot: Int): VideoScreen?
    suspend fun cover(game: GameId): VideoScreen?
    suspend fun coverSlot(game: GameId): Int?
    suspend fun selectCover(game: GameId, slot: Int?)
    suspend fun coverCapture(game: GameId): String?
    suspend fun selectCapture(game: GameId, id: String)
    suspend fun captures(game: GameId): List<GameCapture>
    suspend fun capture(game: GameId, image: VideoScreen): GameCapture
    suspend fun captureThumbnail(game: GameId, id: String): VideoScreen?
    suspend fun captureForSharing(game: GameId, id: String): VideoScreen?
    val canExportCaptures: Boolean
    suspend fun exportCapture(game: GameId, id: String): Boolean
    suspend fun removeCapture(game: GameId, id: String)
}
