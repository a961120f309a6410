package com.pelririo.nelkano.ui.components

/** Marks gamepad rows and whether they scroll horizontally. */
internal class GamepadRows(
    val scrollsHorizontally: Boolean,
)
