/*
 * One comment on a post, with its id, author profile and text.
 */
package com.pelririo.nelkano.application

data class CommunityComment(
    val id: String,
    val author: CommunityProfile,
    val body: String,
)
