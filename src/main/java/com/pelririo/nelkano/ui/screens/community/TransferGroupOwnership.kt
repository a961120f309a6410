/*
 * Gives ownership of a group to a chosen member by passing both ids to CommunityGroups.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroupMember
import com.pelririo.nelkano.application.CommunityGroups

/** Transfers the group to [member]. */
internal suspend fun transferGroupOwnership(
    groups: CommunityGroups,
    group: CommunityGroup,
    member: CommunityGroupMember,
) {
    // Only ids are sent, and member.uid names the new owner.
    groups.transfer(group.id, member.uid)
}
