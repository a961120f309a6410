/*
 * Names a module dependency by version range; it is required unless marked optional.
 */
package com.pelririo.nelkano.sdk

data class ModuleDependency(
    val id: ModuleId,
    val versionRange: String,
    val optional: Boolean = false
)
