/*
 * Identifies one captured image of a game; the key combines the game id and the capture id.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameId

data class GalleryImage(
    val gameId: GameId,
    val captureId: String,
    val createdAt: Long
) {
    val key: String get() = "${gameId.value}:capture:$captureId"
}
