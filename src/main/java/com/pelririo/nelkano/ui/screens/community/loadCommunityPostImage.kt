/*
 * Loads a post image by URL into the produced state, then reports through setPostPictureFailed
 * whether that value came back null, reading it only after assignment.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.domain.VideoScreen

internal suspend fun ProduceStateScope<VideoScreen?>.loadCommunityPostImage(
    community: Community,
    url: String,
    failed: MutableState<Boolean>
) {
    value = community.image(url)
    setPostPictureFailed(failed, value == null)
}
