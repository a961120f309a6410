package com.pelririo.nelkano.domain

/**
 * A game's library identifier; equal values name the same game.
 */
@JvmInline
value class GameId(val value: String)
