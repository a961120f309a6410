/*
 * Points to an asset by a path inside one module.
 */
package com.pelririo.nelkano.sdk

data class ModuleAsset(
    val moduleId: ModuleId,
    val path: String
)
