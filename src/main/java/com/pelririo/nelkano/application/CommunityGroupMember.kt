/*
 * Holds one group member as a numeric uid plus a name.
 */
package com.pelririo.nelkano.application

data class CommunityGroupMember(
    val uid: Int,
    val name: String
)
