/*
 * Changes a group's mute setting through CommunityGroups.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroups

/** Flips a group's mute state. */
internal suspend fun toggleGroupMuted(groups: CommunityGroups, group: CommunityGroup) {
    // Sends the opposite of the passed group's muted flag, so true becomes false.
    groups.setMuted(group.id, !group.muted)
}
