package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityComment
import com.pelririo.nelkano.application.CommunityPost

internal suspend fun CommunityWebService.comments(
    post: CommunityPost,
    owner: Int,
    token: String,
): List<CommunityComment> {
    // Profiles are loaded first so each author can be resolved from them or from the response's
    // included resources.
    val profiles = publicProfiles(owner)
    val response = CommunityTransport.json(
        "/jsonapi/comment/community_comment?sort=created&filter%5Bentity_id.id%5D=${uuid(post.id)}",
        token,
    )
    val includedResources = included(response)
    return rows(response).map {
        CommunityComment(it.getString("id"), author(it, includedResources, profiles), body(it, "field_community_body"))
    }
}
