package com.pelririo.nelkano.application

import kotlin.time.TimeSource

internal fun moduleUpdatesClock(): () -> Long = TimeSource.Monotonic.markNow().let { mark ->
    { mark.elapsedNow().inWholeMilliseconds }
}

/** True only when both versions are three numeric parts and the candidate is strictly greater. */
fun moduleVersionIsNewer(candidate: String, current: String): Boolean {
    val (candidateParts, currentParts) = candidate.split('.') to current.split('.')
    if (candidateParts.size != 3 || currentParts.size != 3 ||
        (candidateParts + currentParts).any { part -> part.isEmpty() || part.any { it !in '0'..'9' } }) return false
    return candidateParts.zip(currentParts).map { (left, right) ->
        val a = left.trimStart('0').ifEmpty { "0" }; val b = right.trimStart('0').ifEmpty { "0" }
        if (a.length != b.length) a.length.compareTo(b.length) else a.compareTo(b)
    }.firstOrNull { it != 0 }?.let { it > 0 } ?: false
}
