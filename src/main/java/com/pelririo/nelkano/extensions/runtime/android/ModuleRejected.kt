/*
 * An IllegalStateException subtype that carries only a message and is private to this file.
 */
package com.pelririo.nelkano.extensions.runtime.android

private class ModuleRejected(message: String) : IllegalStateException(message)
