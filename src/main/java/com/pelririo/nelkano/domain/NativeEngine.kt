package com.pelririo.nelkano.domain

import kotlin.ranges.coerceIn

const val MAX_SESSION_MEDIA_BYTES: Int = 32 * 1024 * 1024

/**
 * Traduce una entrada normalizada ([0, 1] para gatillos, [-1, 1] para el resto)
 * al rango del control, tomando `defaultValue` como centro de los ejes.
 */
fun NativeControlDescriptor.axisValue(raw: Double): Double {
    // NaN or infinite input fails here rather than passing through the clamp.
    require(raw.isFinite())
    val clamped = raw.coerceIn(if (kind == "trigger") 0.0 else -1.0, 1.0)
    return if (kind == "trigger") {
        min + clamped * (max - min)
    } else if (clamped >= 0) {
        // Each half scales separately, e.g. min 0, default 128, max 255: 0.5 gives 191.5, -0.5
        // gives 64.
        defaultValue + clamped * (max - defaultValue)
    } else {
        defaultValue + clamped * (defaultValue - min)
    }
}
