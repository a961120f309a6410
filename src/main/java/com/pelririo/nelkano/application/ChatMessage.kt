/*
 * Immutable record of one chat message, with its direction, delivery, read and image flags.
 */
package com.pelririo.nelkano.application

data class ChatMessage(
    val id: String,
    val peer: Int,
    val body: String,
    val createdAt: Long,
    val outgoing: Boolean,
    val delivered: Boolean,
    val read: Boolean,
    val hasImage: Boolean
)
