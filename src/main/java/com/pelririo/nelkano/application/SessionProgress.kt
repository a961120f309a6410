/*
 * Pairs a game with the name of the operation in progress.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor

data class SessionProgress(
    val game: GameDescriptor,
    val operation: String,
)
