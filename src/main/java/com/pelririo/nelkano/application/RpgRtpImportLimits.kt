/*
 * Caps archive size, expanded size, per-entry size, entry count and retained bytes for an import.
 */
package com.pelririo.nelkano.application

data class RpgRtpImportLimits(
    val archiveBytes: Long = 512L * 1024L * 1024L,
    val expandedBytes: Long = 1024L * 1024L * 1024L,
    val entryBytes: Long = 256L * 1024L * 1024L,
    val entries: Int = 16_384,
    val retainedBytes: Long = 2L * 1024L * 1024L * 1024L,
) {
    /**
     * Construction throws IllegalArgumentException unless every cap is positive and retainedBytes
     * is at least expandedBytes; for example, retainedBytes at 512 MiB against the 1 GiB default
     * throws.
     */
    init {
        require(
            archiveBytes > 0L &&
                expandedBytes > 0L &&
                entryBytes > 0L &&
                entries > 0 &&
                retainedBytes >= expandedBytes,
        )
    }
}
