/*
 * Maps known games to the save slots found in file names. Only 64-hex-digit ids with slot 0–6 and
 * a ".state" or ".state.bak" ending count.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.domain.GameId

internal fun savedStateCandidates(
    names: List<String>,
    games: Set<GameId>,
): Map<GameId, List<Int>> {
    val pattern = Regex("^([a-f0-9]{64})-([0-6])\\.state(?:\\.bak)?$")
    return names.mapNotNull { name ->
        val match = pattern.matchEntire(name) ?: return@mapNotNull null
        val gameId = GameId(match.groupValues[1])
        if (gameId !in games) return@mapNotNull null
        Pair(gameId, match.groupValues[2].toInt())
    }.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet().sorted() }
}
