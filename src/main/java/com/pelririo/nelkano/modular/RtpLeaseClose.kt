/*
 * Wraps the lease's close call as a no-argument function that can be handed on as a callback.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.RpgRtpLease

/**
 * Invoking this closes the lease, so call it only once it is released.
 */
private class RtpLeaseClose(private val lease: RpgRtpLease) : () -> Unit {
    override fun invoke() = lease.close()
}
