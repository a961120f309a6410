/*
 * Records one blocked resume attempt: elapsed nanoseconds, origin, callsite and frame number.
 */
package com.pelririo.nelkano.application

data class N3dsQaBlockedResume(val elapsedNanos: Long, val origin: String, val callsite: String, val frameNumber: Long)
