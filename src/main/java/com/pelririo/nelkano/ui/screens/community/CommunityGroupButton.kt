/*
 * Renders one community group as a full-width action button with the friends icon. Clicking it
 * selects that group by its id and starts a refresh of the group list. The selection state and the
 * syncFailed flag are shared with the caller.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroups
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_friends
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState holders belong to the caller, so writes here reach anything else that reads
 * them.
 */
internal class CommunityGroupButton(
    private val row: CommunityGroup,
    private val selectedGroup: MutableState<String>,
    private val scope: CoroutineScope,
    private val groups: CommunityGroups,
    private val syncFailed: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        CommunityAction(
            label = row.name,
            onClick = {
                // Select the group, then refresh the group list in the background
                selectedGroup.setSelectedGroup(row.id)
                scope.launch { updateGroups(groups, syncFailed) }
            },
            modifier = Modifier.fillMaxWidth(),
            icon = Res.drawable.ui_friends
        )
    }
}
