/*
 * Resumes the given core session by delegating directly to its resume.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun resumeCore(session: CoreSession) {
    session.resume()
}
