/*
 * Pairs a game key with its title as two plain strings.
 */
package com.pelririo.nelkano.application

data class CommunityGame(
    val key: String,
    val title: String
)
