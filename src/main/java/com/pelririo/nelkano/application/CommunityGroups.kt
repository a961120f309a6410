/*
 * Declares suspending group operations next to a StateFlow of CommunityGroupsState. Only create
 * and members hand data back to the caller, and every other call returns Unit.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.StateFlow

interface CommunityGroups {
    /**
     * As a StateFlow it always holds a current value, which a collector receives as soon as it
     * starts collecting.
     */
    val state: StateFlow<CommunityGroupsState>

    suspend fun refresh()
    suspend fun create(name: String): CommunityGroup
    suspend fun send(groupId: String, body: String)
    suspend fun members(groupId: String): List<CommunityGroupMember>
    suspend fun invite(groupId: String, friendUid: Int)
    suspend fun reply(invitationId: String, accept: Boolean)
    suspend fun leave(groupId: String)
    suspend fun transfer(groupId: String, memberUid: Int)
    suspend fun setMuted(groupId: String, muted: Boolean)
    suspend fun delete(groupId: String)
    suspend fun markRead(groupId: String)
    suspend fun syncMessages()
}
