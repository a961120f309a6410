/*
 * Describes a group by id and name, with owner uid, mute flag and member count.
 */
package com.pelririo.nelkano.application

data class CommunityGroup(
    val id: String,
    val name: String,
    val ownerUid: Int,
    val muted: Boolean,
    val memberCount: Int
)
