/*
 * Reports an unavailable runtime as an IllegalStateException, with an optional cause.
 */
package com.pelririo.nelkano.extensions

class RuntimeUnavailable(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
