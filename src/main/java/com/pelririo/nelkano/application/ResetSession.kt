/*
 * Resets the given core session by delegating directly to its reset call.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun resetSession(session: CoreSession) {
    session.reset()
}
