/*
 * Adapts a session owner to a two-argument function, so code holding only that function can make
 * continuous requests.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner

/**
 * Passes the name and continuous flag straight to the session owner.
 */
private class ContinuousSessionRequest(private val owner: SessionOwner) : (String, Boolean) -> Unit {
    override fun invoke(name: String, continuous: Boolean) = owner.requestContinuous(name, continuous)
}
