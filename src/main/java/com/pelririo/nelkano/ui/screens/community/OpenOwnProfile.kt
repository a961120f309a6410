/*
 * A suspending wrapper that passes the query and error states to showOwnProfile on the given
 * community.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityQuery

suspend fun openOwnProfile(
    community: Community,
    query: MutableState<CommunityQuery>,
    error: MutableState<String?>
) {
    community.showOwnProfile(query, error)
}
