/*
 * Lists the player actions: pause, resume, reset, save, load, fullscreen, stretch, screen mode and
 * slot selection.
 */
package com.pelririo.nelkano.application

enum class PlayerOperation {
    PAUSE,
    RESUME,
    RESET,
    SAVE,
    LOAD,
    FULLSCREEN,
    STRETCH,
    SCREEN_MODE,
    SELECT_SLOT,
}
