/*
 * Reports whether a slot's thumbnail, for example 3.png, exists as a regular file; slots outside
 * 0..6 throw.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.domain.GameId

private class AndroidGameResourcesHasThumbnailLambda(
    private val slot: Int,
    private val resources: AndroidGameResources,
    private val game: GameId,
) {
    operator fun invoke(): Boolean {
        require(slot in 0..6)
        return resources.imageFile(game, "$slot.png").isFile
    }
}
