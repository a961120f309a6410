/*
 * Ties a list of RTP root directories to one engine backend: bind passes the roots to a factory
 * once, and closing the returned backend also runs the release callback, which runs at most once
 * however close is reached.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class RgssRtpResources(
    roots: List<File>,
    private val release: () -> Unit = {},
) : AutoCloseable {
    // Copied so that later changes to the caller's list do not reach the backend.
    val roots: List<File> = roots.toList()
    private val closed = AtomicBoolean()
    private val bound = AtomicBoolean()

    override fun close() {
        if (closed.compareAndSet(false, true)) release()
    }

    internal fun bind(create: (List<File>) -> EngineBackend): EngineBackend {
        // Binding succeeds only once; the bound flag stays set even when create fails, and the
        // resources are then closed.
        check(!closed.get() && bound.compareAndSet(false, true)) {
            "RTP resources already consumed"
        }
        val backend = try {
            create(roots)
        } catch (error: Throwable) {
            try {
                close()
            } catch (suppressed: Throwable) {
                // addSuppressed rejects an exception suppressing itself, hence the identity check.
                if (suppressed !== error) error.addSuppressed(suppressed)
            }
            throw error
        }
        return object : EngineBackend by backend {
            private val closing = AtomicBoolean()

            override fun close() {
                // Repeated closes are ignored; release still runs when the backend's own close
                // throws.
                if (!closing.compareAndSet(false, true)) return
                try {
                    backend.close()
                } catch (error: Throwable) {
                    try {
                        this@RgssRtpResources.close()
                    } catch (suppressed: Throwable) {
                        if (suppressed !== error) error.addSuppressed(suppressed)
                    }
                    throw error
                }
                this@RgssRtpResources.close()
            }
        }
    }
}
