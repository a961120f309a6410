/*
 * Links an owner uid to a target string, flagged by whether it is an invitation.
 */
package com.pelririo.nelkano.application

data class CommunityGroupAlert(
    val ownerUid: Int,
    val target: String,
    val invitation: Boolean
)
