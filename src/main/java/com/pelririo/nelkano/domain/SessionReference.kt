/*
 * Identifies a session by a string id together with a Long generation.
 */
package com.pelririo.nelkano.domain

data class SessionReference(
    val id: String,
    val generation: Long,
)
