package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityPost

internal suspend fun CommunityWebService.delete(
    postToDelete: CommunityPost,
    owner: Int,
    token: String,
) {
    val author = postToDelete.author.uid
    // A post with no known author uid cannot be deleted, even by its owner.
    require(author != null && author == owner) { "Solo puedes eliminar tus propias publicaciones." }
    try {
        CommunityTransport.json("/jsonapi/node/community_post/${uuid(postToDelete.id)}", token, "DELETE")
    } catch (error: CommunityHttpError) {
        // A post that no longer exists counts as deleted.
        if (error.status != 404) throw error
    }
}
