/*
 * Failed rollback, with fixed message timeline-rollback-failed and the original cause kept.
 */
package com.pelririo.nelkano.application

class TimelineRollbackFailure(cause: Throwable) : IllegalStateException("timeline-rollback-failed", cause)
