/*
 * Ties a focus group key to its section and whether focus may leave the page.
 */
package com.pelririo.nelkano.ui.components

internal data class GamepadFocusSection(
    val group: Any,
    val section: GamepadSection,
    val allowPageExit: Boolean,
)
