/*
 * Forwards a text input unchanged to the session's textInput call.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameTextInput

internal suspend fun CoreSession.applyTextInput(input: GameTextInput) {
    textInput(input)
}
