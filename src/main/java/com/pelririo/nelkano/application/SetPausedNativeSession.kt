/*
 * Resumes the session when unpausing; when pausing, clears native inputs first and then pauses the
 * session.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun SessionOwner.setPausedNativeSession(session: CoreSession, paused: Boolean) {
    if (!paused) {
        session.resume()
        return
    }
    clearNativeInputsLocked()
    session.pause()
}
