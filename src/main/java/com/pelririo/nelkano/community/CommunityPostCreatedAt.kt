/*
 * Parses an ISO-8601 instant string into epoch milliseconds.
 */
package com.pelririo.nelkano.community

import kotlin.time.Instant

fun communityPostCreatedAt(value: String): Long? =
    try {
        Instant.parse(value).toEpochMilliseconds()
    } catch (_: IllegalArgumentException) {
        // Malformed timestamps yield null rather than throwing.
        null
    }
