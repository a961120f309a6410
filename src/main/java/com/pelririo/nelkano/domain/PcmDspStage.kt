/*
 * Describes a closed set of PCM processing stages: a gain factor, biquad coefficients or FIR taps.
 */
package com.pelririo.nelkano.domain

sealed interface PcmDspStage {
    data class Gain(val gain: Double) : PcmDspStage
    data class Biquad(val b0: Double, val b1: Double, val b2: Double, val a1: Double, val a2: Double) : PcmDspStage
    data class Fir(val coefficients: List<Double>) : PcmDspStage
}
