/*
 * Holds the inputs for one replicated GBA session as an immutable value: a ROM file with a state
 * snapshot, a network role and endpoint, a nonce, a hash map and an optional status file; because
 * state is a ByteArray, the generated equals and hashCode treat it by reference.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.File

data class GbaReplicatedConfig(
    val rom: File,
    val state: ByteArray,
    val setupText: String,
    val role: Int,
    val address: String,
    val port: Int,
    val nonce: String,
    val hashes: Map<String, String>,
    val statusFile: File?,
)
