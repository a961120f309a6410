@file:JvmName("ModuleCatalogOwnerKt")

package com.pelririo.nelkano.application

import kotlin.time.TimeSource

/**
 * Returns milliseconds elapsed since this call, from a monotonic clock that wall-clock changes do
 * not move.
 */
internal fun catalogClock(): () -> Long = TimeSource.Monotonic.markNow().let { start -> { start.elapsedNow().inWholeMilliseconds } }
