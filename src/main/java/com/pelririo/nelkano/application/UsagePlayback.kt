/*
 * Records whether one session of a given system is currently playing.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference

data class UsagePlayback(
    val session: SessionReference,
    val systemId: String,
    val playing: Boolean,
)
