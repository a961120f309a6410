/*
 * Validates a resource reference and returns its canonical absolute path. A reference under the
 * runtime root must be a ready project directory; anything else must already exist under the games
 * directory inside a hex-named artifact.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import kotlin.io.invariantSeparatorsPath
import kotlin.io.relativeTo

private class AndroidGameResourcesPathLambda(
    private val reference: ResourceRef,
    private val resources: AndroidGameResources,
) {
    operator fun invoke(): String {
        // Canonicalizing first resolves dot segments and symlinks, so the prefix checks compare
        // real locations.
        val canonical = File(reference.value).canonicalFile
        if (canonical.toPath().startsWith(resources.runtimeRoot.toPath())) {
            // Exactly three segments are required, as in <gameId>/projects/<64 hex>.project.
            val relative = canonical.relativeTo(resources.runtimeRoot).invariantSeparatorsPath.split('/')
            require(
                relative.size == 3 &&
                    resources.gameIdPattern.matches(relative[0]) &&
                    relative[1] in setOf("projects", "world-projects") &&
                    relative[2].matches(Regex("[a-f0-9]{64}\\.project")) &&
                    canonical.isDirectory &&
                    File(canonical, ".ready").isFile,
            )
            return canonical.absolutePath
        }
        require(canonical.toPath().startsWith(resources.games.toPath()) && canonical.exists())
        val relative = canonical.relativeTo(resources.games).path.replace('\\', '/')
        val artifact = relative.substringBefore('/')
        require(artifact.matches(Regex("[a-f0-9]{64}\\.[a-z0-9]{1,16}")))
        // Accepts games/<hash>.<ext> directly inside games, or any path nested within a
        // games/<hash>.project directory.
        require(
            canonical.parentFile == resources.games ||
                (artifact.endsWith(".project") && File(resources.games, artifact).isDirectory),
        )
        return canonical.absolutePath
    }
}
