/*
 * Suspends until the given community finishes its authorize call, returning nothing.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.Community

internal suspend fun authorizeCommunity(
    community: Community
) {
    community.authorize()
}
