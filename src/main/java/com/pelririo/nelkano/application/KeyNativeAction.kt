/*
 * Sends one key code to a session, with the pressed state the owner's key tracker reports for that
 * code now.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

private class KeyNativeAction(
    private val code: Int,
    private val owner: SessionOwner,
) {
    suspend operator fun invoke(session: CoreSession) =
        session.key(code, owner.keys.isPressed(code))
}
