/*
 * Suspending task that refreshes the community groups through updateGroups and passes along the
 * shared syncFailed state. invoke suspends until updateGroups returns.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.CommunityGroups
import kotlinx.coroutines.CoroutineScope

internal class SyncGroupsTask(
    private val groups: CommunityGroups,
    private val syncFailed: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        updateGroups(groups, syncFailed)
    }
}
