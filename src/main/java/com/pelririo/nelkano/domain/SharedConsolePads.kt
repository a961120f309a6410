/*
 * Pad input sets for the first and second player, as integer codes.
 */
package com.pelririo.nelkano.domain

data class SharedConsolePads(
    val first: Set<Int>,
    val second: Set<Int>,
)
