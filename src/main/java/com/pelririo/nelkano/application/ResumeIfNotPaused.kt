/*
 * Resumes the session only when the active state is not marked paused.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun resumeIfNotPaused(current: SessionState.Active, session: CoreSession) {
    if (!current.paused) session.resume()
}
