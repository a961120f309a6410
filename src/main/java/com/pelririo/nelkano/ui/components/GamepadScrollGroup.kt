package com.pelririo.nelkano.ui.components

/** Marks a separate scroll region for gamepad navigation. */
internal class GamepadScrollGroup(
    val lazy: Boolean,
)
