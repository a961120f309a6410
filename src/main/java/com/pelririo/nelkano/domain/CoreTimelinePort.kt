/*
 * Declares suspending timeline operations on a core, where every default except capabilities
 * throws UnsupportedOperationException, so implementations override only what they support.
 */
package com.pelririo.nelkano.domain

interface CoreTimelinePort {
    /**
     * Defaults to the all-default, unsupported capabilities, letting callers check support before
     * invoking the throwing operations.
     */
    suspend fun capabilities(): CoreTimelineCapabilities = CoreTimelineCapabilities()
    suspend fun capture(): TimelineSnapshot = throw UnsupportedOperationException("timeline-unavailable")
    suspend fun restore(bytes: ByteArray): Unit = throw UnsupportedOperationException("timeline-unavailable")
    suspend fun validate(bytes: ByteArray): Unit = throw UnsupportedOperationException("timeline-unavailable")
    suspend fun advance(input: TimelineInput): VideoFrame = throw UnsupportedOperationException("timeline-unavailable")
    suspend fun picture(): VideoFrame = throw UnsupportedOperationException("timeline-unavailable")
}
