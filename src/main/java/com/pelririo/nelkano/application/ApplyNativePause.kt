/*
 * Resumes the session when unpaused; when pausing, clears native inputs before pausing the
 * session.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun SessionOwner.applyNativePause(session: CoreSession, paused: Boolean) {
    if (!paused) {
        session.resume()
        return
    }
    clearNativeInputsLocked()
    session.pause()
}
