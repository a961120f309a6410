/*
 * Applies a keyboard request to the keyboard port: a release request releases its source, and any
 * other request sets that source's pressed keys.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreKeyboardPort
import com.pelririo.nelkano.domain.CoreSession

private class KeyboardInputAction(
    private val request: SessionKeyboardRequest,
    private val port: CoreKeyboardPort,
) {
    suspend operator fun invoke(session: CoreSession) =
        if (request.release) port.release(request.source)
        else port.setPressed(request.source, request.keys)
}
