/*
 * Accepts a game id in a suspending call and does nothing.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameId

private class GameIdNoOp {
    suspend operator fun invoke(id: GameId) = Unit
}
