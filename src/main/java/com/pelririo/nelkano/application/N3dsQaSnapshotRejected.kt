/*
 * Exception carrying the rejected snapshot; it reuses the cause's message, which may be null.
 */
package com.pelririo.nelkano.application

class N3dsQaSnapshotRejected(val observation: N3dsQaPausedSnapshot, cause: Throwable) : IllegalStateException(cause.message, cause)
