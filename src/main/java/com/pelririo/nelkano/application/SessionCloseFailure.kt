/*
 * An IllegalStateException that carries a reason together with its underlying cause.
 */
package com.pelririo.nelkano.application

private class SessionCloseFailure(reason: String, cause: Throwable) : IllegalStateException(reason, cause)
