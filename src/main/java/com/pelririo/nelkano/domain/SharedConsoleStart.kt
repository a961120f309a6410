/*
 * Holds the starting state and the first and second cards. equals compares the arrays by
 * reference.
 */
package com.pelririo.nelkano.domain

data class SharedConsoleStart(
    val state: ByteArray,
    val firstCard: ByteArray,
    val secondCard: ByteArray,
)
