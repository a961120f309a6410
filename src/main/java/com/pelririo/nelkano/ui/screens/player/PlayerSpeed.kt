/*
 * Pairs a session with its emulation speed in tenths of a percent.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.domain.SessionReference

data class PlayerSpeed(
    val session: SessionReference,
    val tenths: Long?,
)
