/*
 * Stops streaming with the given detail and generation token; the detail must be non-null.
 */
package com.pelririo.nelkano.platform.android

private suspend fun stopStream(operations: AndroidStreamingOperations, detail: String?, token: Long) {
    operations.stop(detail!!, token)
}
