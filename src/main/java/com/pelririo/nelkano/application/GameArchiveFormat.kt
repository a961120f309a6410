package com.pelririo.nelkano.application

/**
 * Lists archive formats, with UNKNOWN alongside the four named ones.
 */
enum class GameArchiveFormat {
    ZIP,
    RAR,
    RAR5,
    SEVEN_Z,
    UNKNOWN,
}
