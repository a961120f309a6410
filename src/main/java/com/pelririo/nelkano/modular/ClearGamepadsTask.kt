/*
 * Clears the gamepad operations, but only while the current controller presentation reports
 * visible; a hidden controller makes run a no-op.
 */
package com.pelririo.nelkano.modular

import androidx.compose.runtime.State

import com.pelririo.nelkano.extensions.ControllerPresentation
import com.pelririo.nelkano.platform.android.AndroidGamepadOperations

internal class ClearGamepadsTask(
    private val gamepads: AndroidGamepadOperations,
    private val controller: State<ControllerPresentation>,
) {

    fun run() {
        if (controller.value.visible) gamepads.clear()
    }
}
