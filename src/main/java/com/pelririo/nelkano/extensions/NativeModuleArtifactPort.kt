/*
 * Declares suspending steps to prepare, resume and release an owner's native artifacts from a JSON
 * manifest. It also provides a fallback for when native engines cannot run.
 */
package com.pelririo.nelkano.extensions

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

interface NativeModuleArtifactPort {
    suspend fun prepare(owner: String, manifest: JsonObject, artifacts: Map<String, File>): Boolean
    /**
     * Returns false unless an implementation overrides it.
     */
    suspend fun resume(owner: String, manifest: JsonObject, artifacts: Map<String, File>): Boolean = false
    suspend fun release(owner: String, uninstall: Boolean = false)

    companion object {
        val Unavailable: NativeModuleArtifactPort = object : NativeModuleArtifactPort {
            override suspend fun prepare(owner: String, manifest: JsonObject, artifacts: Map<String, File>): Boolean {
                // A missing or empty nativeEngines array passes. Any entry makes require throw
                // IllegalArgumentException, so this prepare never returns false.
                require(manifest["nativeEngines"]?.jsonArray.isNullOrEmpty()) { "native-engines-unavailable" }
                return true
            }

            override suspend fun release(owner: String, uninstall: Boolean) = Unit
        }
    }
}
