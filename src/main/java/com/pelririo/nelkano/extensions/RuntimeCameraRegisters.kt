/*
 * Allows a pair only when both values are even and inside one fixed range, or both belong to a
 * two-value set.
 */
package com.pelririo.nelkano.extensions

object RuntimeCameraRegisters {
    private val samsungIsp = 0x04000010..0x0400001E
    private val coreDisturbances = setOf(0xFF42, 0xFF43)

    fun allowed(x: Int, y: Int): Boolean =
        (x in samsungIsp && y in samsungIsp && x % 2 == 0 && y % 2 == 0) ||
            (x in coreDisturbances && y in coreDisturbances)
}
