/*
 * Holds a liked flag together with a count as one immutable value.
 */
package com.pelririo.nelkano.application

data class CommunityReaction(
    val liked: Boolean,
    val count: Int,
)
