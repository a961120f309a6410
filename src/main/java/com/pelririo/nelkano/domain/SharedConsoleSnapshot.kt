/*
 * Holds state and card bytes plus refreshHz. equals compares the arrays by reference.
 */
package com.pelririo.nelkano.domain

data class SharedConsoleSnapshot(
    val state: ByteArray,
    val card: ByteArray,
    val refreshHz: Int,
)
