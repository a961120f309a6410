/*
 * Immutable snapshot of community groups, invitations and messages; by default ownerUid is null
 * and every list is empty.
 */
package com.pelririo.nelkano.application

data class CommunityGroupsState(
    val ownerUid: Int? = null,
    val groups: List<CommunityGroup> = emptyList(),
    val invitations: List<CommunityGroupInvitation> = emptyList(),
    val messages: List<CommunityGroupMessage> = emptyList(),
)
