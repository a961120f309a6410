package com.pelririo.nelkano.ui.components

/** Page sections reported to gamepad navigation. */
enum class GamepadSection { HEADER, BODY, FOOTER }
