/*
 * Accepts a staged game only when its entry point resolves to a file inside stagedRoot with one of
 * the system's extensions, and any iso or bin image of a probed system is detected as that same
 * system.
 */
package com.pelririo.nelkano.application

import java.io.File

fun SystemRegistry.validateExternalGame(systemId: String, entryPoint: String, stagedRoot: File): Boolean {
    val system = find(systemId) ?: return false
    if (entryPoint.isEmpty() || '\\' in entryPoint || ':' in entryPoint || entryPoint.split(*charArrayOf()).any { it.isEmpty() || it == "." || it == ".." }) return false
    val candidate = File(stagedRoot, entryPoint).canonicalFile
    val root = stagedRoot.canonicalPath + File.separator
    // The trailing separator stops a sibling folder such as root-x from matching root.
    if (!candidate.path.startsWith(root) || !candidate.isFile) return false
    if (candidate.extension.lowercase() !in system.extensions.map { it.trimStart('.').lowercase() }) return false
    system.discProbe?.let { probe ->
        if (candidate.extension.lowercase() in setOf("iso", "bin")) {
            val detected = detectBinarySystem(candidate, probe.fallbackSystem, listOf(system))
            if (detected != system.id) return false
        }
    }
    return true
}
