/*
 * Sends the x and y of the captured primary stick event to the session it is invoked with.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

private class PrimaryStickAction(private val event: TouchControlEvent.PrimaryStick) {
    suspend operator fun invoke(session: CoreSession) {
        session.primaryStick(event.x, event.y)
    }
}
