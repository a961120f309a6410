package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityReaction

/**
 * Reads the post's reaction state with a GET to the same path that react posts to.
 */
internal fun CommunityWebService.reaction(post: CommunityPost, userId: Int, token: String): CommunityReaction =
    reaction(CommunityTransport.json("/eca/community-reaction/${post.nodeId}", token))
