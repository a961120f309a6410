/*
 * Identifies an invitation and its group id, with the group name and inviter's name.
 */
package com.pelririo.nelkano.application

data class CommunityGroupInvitation(
    val id: String,
    val groupId: String,
    val groupName: String,
    val inviterName: String
)
