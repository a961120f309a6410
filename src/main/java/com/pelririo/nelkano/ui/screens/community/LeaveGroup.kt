/*
 * Leaves a group, then calls onClose.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroups

internal suspend fun leaveGroup(
    groups: CommunityGroups,
    group: CommunityGroup,
    onClose: () -> Unit,
) {
    groups.leave(group.id)
    // Runs only after leave returns, so onClose is not called if leave throws.
    onClose()
}
