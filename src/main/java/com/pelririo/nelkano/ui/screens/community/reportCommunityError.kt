/*
 * Runs community authorization as the work for report, passing the error state's setCommunityError
 * as its setError callback.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.Community

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reportCommunityError(
    community: Community,
    error: MutableState<String?>
) {
    report(
        work = { authorizeCommunity(community) },
        setError = error::setCommunityError
    )
}
