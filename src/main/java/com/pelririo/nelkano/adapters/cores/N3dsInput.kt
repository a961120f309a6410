package com.pelririo.nelkano.adapters.cores

import kotlin.math.roundToInt

/** Traduce un código de control de la app al bit de botón del core 3DS. */
fun n3dsButtonBit(code: Int): Int? = when (code) {
    16 -> 6
    17 -> 7
    18 -> 5
    19 -> 4
    20 -> 0
    21 -> 1
    22 -> 10
    23 -> 11
    24 -> 9
    25 -> 8
    26 -> 2
    27 -> 3
    29 -> 14
    30 -> 15
    33 -> 30
    34 -> 31
    35 -> 29
    36 -> 28
    37 -> 26
    38 -> 27
    39 -> 25
    40 -> 24
    else -> null
}

/**
 * Input is clamped to -1..1 first, so the result always stays within ±154.
 */
fun n3dsCircleAxis(value: Float): Int =
    (value.coerceIn(-1f, 1f) * 154f).roundToInt()
