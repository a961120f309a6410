/*
 * Initial state bytes plus recorded frame inputs, tied to a core format and ROM hash.
 */
package com.pelririo.nelkano.domain

data class TimelineRecording(
    val id: String,
    val coreFormat: String,
    val romSha256: String,
    val firstFrame: Long,
    val initialState: ByteArray,
    val inputs: List<TimelineRecordedFrame>,
    val recording: Boolean = false,
)
