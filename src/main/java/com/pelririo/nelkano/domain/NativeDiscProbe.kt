/*
 * Holds a disc probe's fallback system, file, key and value prefix, and rejects malformed fields
 * when constructed.
 */
package com.pelririo.nelkano.domain

data class NativeDiscProbe(
    val fallbackSystem: String,
    val file: String,
    val key: String,
    val valuePrefix: String,
) {
    init {
        require(fallbackSystem.matches(Regex("[a-z][a-z0-9-]{0,63}")))
        // A value such as ".." fits the character class, so it is excluded separately; any failed
        // require throws IllegalArgumentException.
        require(file.matches(Regex("[A-Za-z0-9_.-]{1,64}")) && file !in setOf(".", ".."))
        require(key.matches(Regex("[A-Za-z0-9_]{1,64}")))
        require(valuePrefix.length in 1..64 &&
            valuePrefix.all { it.code in 33..126 })
    }
}
