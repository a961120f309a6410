/*
 * Applies primary-stick touch events to the active session while holding the owner's mutex.
 * appliedTo records which session last took a non-centred stick, so that stick can be released
 * later.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.SessionReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

private class PrimaryStickCollector(
    private val owner: SessionOwner,
    private val appliedTo: Ref.ObjectRef<SessionReference?>,
) : FlowCollector<TouchControlEvent.PrimaryStick> {
    override suspend fun emit(value: TouchControlEvent.PrimaryStick) {
        val event = value
        owner.mutex.withLock {
            val active = owner.mutable.value as? SessionState.Active
            // An inactive context, a different session or keyboard epoch, or a paused session
            // marks the event as stale.
            if (active == null || !event.context.isActive ||
                active.session != event.context.reference ||
                active.keyboardEpoch != event.context.epoch || active.paused
            ) {
                // Only release a stick that was last applied to this same session.
                if (appliedTo.element != null && active?.session == appliedTo.element) {
                    owner.performLocked(releaseStick())
                }
                appliedTo.element = null
            } else if (owner.performLocked(applyStick(event))) {
                // Updated only when performLocked returns true; a centred stick (x and y both 0)
                // records null, so no later release is sent.
                appliedTo.element =
                    active.session.takeUnless { event.x == 0f && event.y == 0f }
            }
        }
    }
}
