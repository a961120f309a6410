/*
 * Immutable post record that carries its author profile, audience, optional game and image, and
 * comment and like counts; ownReactionId and createdAt may be null.
 */
package com.pelririo.nelkano.application

data class CommunityPost(
    val id: String,
    val nodeId: Int,
    val author: CommunityProfile,
    val body: String,
    val audience: CommunityAudience,
    val game: CommunityGame?,
    val imageUrl: String?,
    val comments: Int,
    val likes: Int,
    val ownReactionId: String?,
    val createdAt: Long? = null,
)
