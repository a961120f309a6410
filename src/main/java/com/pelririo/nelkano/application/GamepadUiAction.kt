/*
 * Gamepad UI actions: four directions, accept, back, section paging and secondary.
 */
package com.pelririo.nelkano.application

enum class GamepadUiAction {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    ACCEPT,
    BACK,
    PREVIOUS_SECTION,
    NEXT_SECTION,
    SECONDARY
}
