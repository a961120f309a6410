/*
 * Pairs a list of community posts with a nullable string for the next page.
 */
package com.pelririo.nelkano.application

data class CommunityFeed(
    val posts: List<CommunityPost>,
    val nextPage: String?
)
