/*
 * Performs the engine handshake: two leading ints must equal 1, then the contract's SHA-256 hex
 * must equal both the engine-reported digest and the endpoint's expected value.
 */
package com.pelririo.nelkano.adapters.cores

import java.security.MessageDigest

import org.json.JSONObject

internal suspend fun NativeEngineChannel.verify(endpoint: NativeEngineEndpoint) {
    val response = call(1)
    require(response.readInt() == 1 && response.readInt() == 1) { "native-engine-protocol" }
    val digest = response.nativeString()
    val contract = response.nativeString()
    JSONObject(contract)
    require(response.available() == 0)
    val actual = MessageDigest.getInstance("SHA-256").digest(contract.toByteArray()).joinToString("") { "%02x".format(it) }
    require(digest == endpoint.contractSha256 && actual == digest) { "native-engine-contract" }
}
