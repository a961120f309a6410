/*
 * Pairs captured save bytes with an optional VideoFrame that defaults to null.
 */
package com.pelririo.nelkano.domain

data class CapturedSave(val bytes: ByteArray, val frame: VideoFrame? = null)
