/*
 * Forwards touch coordinates and pressed state unchanged to the session's touch call.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun CoreSession.applyTouch(x: Int, y: Int, pressed: Boolean) {
    touch(x, y, pressed)
}
