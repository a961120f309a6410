/*
 * An internal IllegalStateException subtype whose message is the given reason.
 */
package com.pelririo.nelkano.application

internal class SessionLoadFailure(reason: String) : IllegalStateException(reason)
