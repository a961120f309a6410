/*
 * Sets the produced state to whatever avatar the community returns for the URL, possibly null.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.ProduceStateScope

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun ProduceStateScope<VideoScreen?>.loadProfileAvatar(
    community: Community,
    url: String
) {
    value = community.avatar(url)
}
