/*
 * Lists, for each requested game, the save slots that can actually be opened. Without an external
 * state binding, it takes candidate slots from the file names in the saves folder and keeps only
 * those whose file opens. With an external binding, it asks resources.slots for each game.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.domain.GameId
import java.io.FileNotFoundException

private class AndroidGameResourcesSlotsForGamesLambda(
    private val games: Collection<GameId>,
    private val resources: AndroidGameResources,
) {
    suspend operator fun invoke(): Map<GameId, List<Int>> {
        games.forEach { require(resources.gameIdPattern.matches(it.value)) }
        return if (resources.stateBinding?.external != true) {
            // A null listing fails the whole call instead of yielding empty results.
            val names = resources.saves.list()?.toList() ?: error("No se pudo leer la carpeta de partidas")
            names.savedStateCandidates(games.toSet()).mapValues { (game, slots) ->
                slots.filter { slot ->
                    try {
                        // The file is opened and closed at once as a readability check; a missing
                        // file drops that slot.
                        resources.file(game, slot).openRead().use { true }
                    } catch (e: FileNotFoundException) {
                        false
                    }
                }
            }
        } else {
            games.associateWith { resources.slots(it) }
        }
    }
}
