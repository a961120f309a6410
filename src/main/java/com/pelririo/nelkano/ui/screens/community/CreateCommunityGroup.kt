/*
 * Creates a group named by the current value of the name state, then passes the created group to
 * onCreated.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroups

internal suspend fun createCommunityGroup(
    groups: CommunityGroups,
    name: MutableState<String>,
    onCreated: (CommunityGroup) -> Unit,
) {
    // The name is read when this runs, and onCreated is skipped if create throws.
    onCreated(groups.create(name.value))
}
