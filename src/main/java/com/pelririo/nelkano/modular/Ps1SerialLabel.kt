/*
 * Adapts the core report labels to a one-argument function that turns a PS1 serial into its label.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.adapters.cores.CoreReportLabels

/**
 * Maps a PS1 serial to its report label through the core labels.
 */
private class Ps1SerialLabel(private val labels: CoreReportLabels) : (String) -> String {
    override fun invoke(serial: String) = labels.ps1Serial(serial)
}
