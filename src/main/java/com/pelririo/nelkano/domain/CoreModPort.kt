/*
 * Describes an optional bridge for frame rules, memory watches and memory reads and writes. Every
 * operation except capabilities throws UnsupportedOperationException by default, so an
 * implementation overrides only what it supports. Unless overridden, capabilities returns a
 * default-constructed CoreModCapabilities.
 */
package com.pelririo.nelkano.domain

interface CoreModPort {
    suspend fun capabilities(): CoreModCapabilities =
        CoreModCapabilities()

    suspend fun installRule(rule: CoreFrameRule) {
        throw UnsupportedOperationException(
            "core-mod-frame-rules-unavailable",
        )
    }

    /**
     * observe, takeChanges and unobserve share one error message, as do installRule and
     * removeRule, so each feature group reports a single unavailable tag.
     */
    suspend fun observe(watch: CoreMemoryWatch) {
        throw UnsupportedOperationException(
            "core-mod-observation-unavailable",
        )
    }

    suspend fun readMemory(
        ranges: List<CoreMemoryRange>,
    ): List<CoreMemoryRead> =
        throw UnsupportedOperationException(
            "core-mod-memory-read-unavailable",
        )

    suspend fun removeRule(id: String): Boolean =
        throw UnsupportedOperationException(
            "core-mod-frame-rules-unavailable",
        )

    suspend fun takeChanges(
        ids: List<String>,
    ): List<CoreMemoryChange> =
        throw UnsupportedOperationException(
            "core-mod-observation-unavailable",
        )

    suspend fun unobserve(id: String): Boolean =
        throw UnsupportedOperationException(
            "core-mod-observation-unavailable",
        )

    suspend fun writeMemory(
        writes: List<CoreMemoryWrite>,
    ): CoreMemoryWriteResult =
        throw UnsupportedOperationException(
            "core-mod-memory-write-unavailable",
        )
}
