package com.pelririo.nelkano.domain

/**
 * Import copy progress: the bytes copied so far, with an optional total.
 */
data class GameImportCopy(val copiedBytes: Long, val totalBytes: Long?)
