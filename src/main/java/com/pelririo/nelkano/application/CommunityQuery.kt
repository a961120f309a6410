/*
 * Post filter settings whose defaults turn friendsOnly off and leave game and author unset.
 */
package com.pelririo.nelkano.application

data class CommunityQuery(
    val friendsOnly: Boolean = false,
    val game: CommunityGame? = null,
    val author: CommunityProfile? = null,
)
