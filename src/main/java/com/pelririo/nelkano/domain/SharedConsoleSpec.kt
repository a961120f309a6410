/*
 * Describes the shared-console setup: players, card size, slot count, card format and input codes.
 */
package com.pelririo.nelkano.domain

data class SharedConsoleSpec(
    val players: Int,
    val cardSize: Int,
    val cardSlots: Int,
    val cardFormat: String,
    val inputCodes: Set<Int>,
)
