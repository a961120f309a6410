/*
 * Holds one group message with its ids, sender uid, body, Long creation time and read flag.
 */
package com.pelririo.nelkano.application

data class CommunityGroupMessage(
    val id: String,
    val groupId: String,
    val senderUid: Int,
    val body: String,
    val createdAt: Long,
    val read: Boolean
)
