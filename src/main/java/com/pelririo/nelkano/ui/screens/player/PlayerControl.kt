package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.domain.CoreControlBinding

/**
 * One on-screen control, with separate positions for portrait and landscape. binding stays null
 * unless one is resolved.
 */
internal data class PlayerControl(
    val profile: String,
    val id: String,
    val label: String,
    val kind: String,
    val input: String,
    val action: String,
    val icon: String,
    val width: Float,
    val height: Float,
    val portrait: ControlPosition,
    val landscape: ControlPosition,
    val binding: CoreControlBinding? = null,
    val invalidBinding: Boolean = false,
)
