package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityPost

import org.json.JSONObject

internal suspend fun CommunityWebService.comment(
    body: String,
    toPost: CommunityPost,
    owner: Int,
    token: String,
): JSONObject {
    // Rules must be accepted before posting; this runs before any request is built.
    requireRules(owner, token)
    // The comment attaches to the post through the field_community_comments field; entity_id below
    // points at the post node by its UUID.
    val attributes = JSONObject()
        .put("entity_type", "node")
        .put("field_name", "field_community_comments")
        .put("field_community_body", text(body))
    val relationships = JSONObject()
        .put("entity_id", reference("node--community_post", toPost.id))
    return CommunityTransport.json(
        "/jsonapi/comment/community_comment",
        token,
        "POST",
        entity("comment--community_comment", attributes, relationships),
    )
}
