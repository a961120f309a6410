/*
 * Bundles one point-in-time reading of PCM playback into a single value: device, routing and
 * format, frame and wrap counts, underruns, first write and play times, and an optional timestamp.
 */
package com.pelririo.nelkano.application

/**
 * As a data class it gets value equality and copy.
 */
data class PcmDeviceQaSnapshot(
    val hostNanos: Long,
    val apiLevel: Int,
    val deviceEpoch: Long,
    val routedDeviceId: Int?,
    val sampleRate: Int,
    val channels: Int,
    val bufferFrames: Int,
    val acceptedFrames: Long,
    val playedFrames: Long,
    val playbackHeadWraps: Long,
    val playbackHeadDiscontinuities: Long,
    val underruns: Int,
    val playState: Int,
    val firstWriteNanos: Long?,
    val firstPlayNanos: Long?,
    val prefillFrames: Long,
    val timestampFrames: Long?,
    val timestampNanos: Long?,
    val timestampAvailable: Boolean,
)
