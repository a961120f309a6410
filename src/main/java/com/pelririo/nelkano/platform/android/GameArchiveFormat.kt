/*
 * Enumerates five archive formats, with RAR and RAR5 as separate constants, plus UNKNOWN.
 */
package com.pelririo.nelkano.platform.android

enum class GameArchiveFormat {
    ZIP,
    RAR,
    RAR5,
    SEVEN_Z,
    UNKNOWN
}
