@file:JvmName("AutoSaveOwnerKt")

package com.pelririo.nelkano.application

// A null entry in a request set enables auto-save for every game.
internal fun Map<String, Set<String?>>.enablesAutoSave(
    gameId: String?,
) = values.any { games ->
    null in games || gameId in games
}
