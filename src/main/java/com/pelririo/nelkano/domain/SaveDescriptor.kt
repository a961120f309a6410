/*
 * Pairs a save's string id with its game and content reference.
 */
package com.pelririo.nelkano.domain

data class SaveDescriptor(
    val id: String,
    val gameId: GameId,
    val content: ResourceRef,
)
