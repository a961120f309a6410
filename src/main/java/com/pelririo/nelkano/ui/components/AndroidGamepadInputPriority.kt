/*
 * Holds two callbacks, one for key events and one for motion events.
 */
package com.pelririo.nelkano.ui.components

import android.view.KeyEvent
import android.view.MotionEvent

class AndroidGamepadInputPriority(
    val key: (KeyEvent) -> Boolean,
    val motion: (MotionEvent) -> Boolean
)
