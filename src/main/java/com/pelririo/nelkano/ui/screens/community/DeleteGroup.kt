package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroups

/** Deletes the group, then leaves the sheet. */
internal suspend fun deleteGroup(
    groups: CommunityGroups,
    group: CommunityGroup,
    onClose: () -> Unit,
) {
    // onClose runs only after delete returns; a failure keeps the sheet open.
    groups.delete(group.id)
    onClose()
}
