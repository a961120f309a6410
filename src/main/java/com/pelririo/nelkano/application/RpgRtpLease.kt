/*
 * Exposes root directories and runs a release callback when the lease is closed.
 */
package com.pelririo.nelkano.application

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class RpgRtpLease internal constructor(
    val roots: List<File>,
    private val release: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean()

    override fun close() {
        // compareAndSet lets only the first of repeated or concurrent close calls run release.
        if (closed.compareAndSet(false, true)) release()
    }
}
