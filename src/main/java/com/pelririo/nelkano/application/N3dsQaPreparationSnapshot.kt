/*
 * Holds a blocked-attempt count alongside the list of recorded blocked resume attempts.
 */
package com.pelririo.nelkano.application

data class N3dsQaPreparationSnapshot(val blockedAttempts: Long, val attempts: List<N3dsQaBlockedResume>)
