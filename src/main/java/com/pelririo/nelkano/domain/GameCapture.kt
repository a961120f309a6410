/*
 * Pairs a capture id with its creation time value.
 */
package com.pelririo.nelkano.domain

data class GameCapture(val id: String, val createdAt: Long)
