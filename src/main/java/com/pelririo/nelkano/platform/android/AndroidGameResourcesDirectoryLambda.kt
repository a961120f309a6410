/*
 * Resolves the absolute path of one game's runtime directory. When there is a state binding and it
 * is external, the path comes from NativeEngineStorage under the app's files directory. Otherwise
 * a runtime folder is created beneath the QA folder or the saves directory.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.application.NativeEngineStorage
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameId
import java.io.File

/** Runtime directory of the game. Accepts only GameIds matching the id pattern, without arbitrary paths. */
private class AndroidGameResourcesDirectoryLambda(private val game: GameId, private val resources: AndroidGameResources,) {
  operator fun invoke(): String {
    require(resources.gameIdPattern.matches(game.value))
    val binding = resources.stateBinding?.takeIf(CoreBinding::external)
    if (binding != null) return NativeEngineStorage.persistent(resources.context.filesDir, binding, game).absolutePath
    // The pklinkQa folder, when present, takes precedence over the saves directory.
    val folder = resources.pklinkQa?.folder ?: resources.saves
    // The folder is created if absent, so game id abc yields <folder>/runtime-abc.
    return File(folder, "runtime-${game.value}").apply { mkdirs() }.absolutePath
  }
}
