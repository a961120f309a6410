/*
 * An internal IllegalStateException subtype that carries only a message string.
 */
package com.pelririo.nelkano.adapters.cores

internal class NativeEngineRemoteException(message: String) : IllegalStateException(message)
