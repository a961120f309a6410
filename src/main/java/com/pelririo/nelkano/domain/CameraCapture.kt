/*
 * Represents a running capture that can be closed; its failure text defaults to null.
 */
package com.pelririo.nelkano.domain

interface CameraCapture {
    fun close()
    val failure: String? get() = null
}
