/*
 * Ten fixed glyph kinds, whose ordinals follow the declared order.
 */
package com.pelririo.nelkano.ui.screens.player

enum class PlayerSystemGlyph { PAUSE, KEYBOARD, FULLSCREEN, STRETCH, SAVE, LOAD, SCREEN_MODE, CAPTURE, MULTIPLAYER, MESSAGES }
