/*
 * Holds ICE server URLs with optional credentials that default to empty strings.
 */
package com.pelririo.nelkano.domain

data class CableIceServer(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
