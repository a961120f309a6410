/*
 * Describes one on-screen player control: its identity, label, kind and action strings, icon name,
 * size, separate portrait and landscape positions, and an optional core binding with a flag for an
 * invalid one. The two objects below hold known string values for kind and action.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.domain.CoreControlBinding

data class PlayerControl(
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

/** Values of [PlayerControl.kind] that the layout code tells apart. */
object PlayerControlKind {
    const val SYSTEM_ACTION = "SYSTEM_ACTION"
}

/** Values of [PlayerControl.action] for the system buttons. */
object PlayerControlAction {
    const val PAUSE = "PAUSE"
    const val SAVE = "SAVE"
    const val LOAD = "LOAD"
    const val FULLSCREEN = "FULLSCREEN"
    const val STRETCH = "STRETCH"
    const val SCREEN_MODE = "SCREEN_MODE"
    const val KEYBOARD = "KEYBOARD"
    const val CAPTURE = "CAPTURE"
    const val FPS = "FPS"
}
