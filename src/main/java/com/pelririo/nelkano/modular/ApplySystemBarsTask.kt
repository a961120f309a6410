/*
 * Writes the immersive and light-chrome flags onto the activity, then calls its applySystemBars.
 */
package com.pelririo.nelkano.modular

internal class ApplySystemBarsTask(
    private val activity: MainActivity,
    private val immersive: Boolean,
    private val lightChrome: Boolean,
) {

    fun run() {
        activity.immersivePlayer = immersive
        activity.lightBars = lightChrome
        activity.applySystemBars()
    }
}
