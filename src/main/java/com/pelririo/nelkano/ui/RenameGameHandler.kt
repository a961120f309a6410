/*
 * Binds a game descriptor's id so the rename callback needs only the new name, forwarding both to
 * onRenameGame.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId

private class RenameGameHandler(
    private val onRenameGame: suspend (GameId, String) -> Unit,
    private val detail: GameDescriptor
) : suspend (String) -> Unit {
    override suspend fun invoke(name: String) = onRenameGame(detail.id, name)
}
