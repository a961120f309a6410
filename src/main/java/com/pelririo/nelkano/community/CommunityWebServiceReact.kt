package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReaction

import org.json.JSONObject

/**
 * Flips the caller's current like state: reads the reaction first, then posts its negation, so the
 * request always toggles.
 */
internal fun CommunityWebService.react(post: CommunityPost, userId: Int, token: String): CommunityReaction {
    val path = "/eca/community-reaction/${post.nodeId}"
    val current = reaction(CommunityTransport.json(path, token))
    return reaction(CommunityTransport.json(
        path,
        token,
        "POST",
        JSONObject().put("liked", !current.liked)
    ))
}
