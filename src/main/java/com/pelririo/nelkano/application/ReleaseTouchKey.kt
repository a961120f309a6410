/*
 * Sends the key code with its current pressed state as reported by keys.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun SessionOwner.releaseTouchKey(session: CoreSession, code: Int) {
    session.key(code, keys.isPressed(code))
}
