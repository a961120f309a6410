/*
 * Loads a slot's thumbnail as a VideoScreen from the game's <slot>.png image file; the slot must
 * lie in 0..6.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.VideoScreen

private class AndroidGameResourcesThumbnailLambda(
    private val slot: Int,
    private val resources: AndroidGameResources,
    private val game: GameId,
) {
    operator fun invoke(): VideoScreen {
        require(slot in 0..6)
        return resources.image(resources.imageFile(game, "$slot.png"))
    }
}
