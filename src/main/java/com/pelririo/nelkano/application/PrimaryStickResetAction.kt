/*
 * Sends primary stick coordinates 0, 0 to the given session.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

private class PrimaryStickResetAction {
    suspend operator fun invoke(session: CoreSession) {
        session.primaryStick(0f, 0f)
    }
}
