/*
 * Stores elapsed play time through addPlayTime, and moves the shared checkpoint forward by that
 * amount only when addPlayTime returns true, so unsaved time carries into the next flush.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameId
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark

internal suspend fun LibraryOwner.flushPlayTime(
    id: GameId,
    elapsedMs: Long,
    checkpoint: Ref.ObjectRef<TimeMark>
) {
    if (addPlayTime(id, elapsedMs)) {
        checkpoint.element += elapsedMs.milliseconds
    }
}
