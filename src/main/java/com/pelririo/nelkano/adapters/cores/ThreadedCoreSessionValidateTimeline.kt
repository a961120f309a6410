/*
 * Passes timeline bytes to the engine for validation unless the session is closed.
 */
package com.pelririo.nelkano.adapters.cores

suspend fun ThreadedCoreSession.validateTimeline(bytes: ByteArray) {
    check(!closed)
    engine.timelinePort.validate(bytes)
}
