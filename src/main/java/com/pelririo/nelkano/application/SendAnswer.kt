/*
 * Passes the runtime answer straight to the core session's answer method.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.RuntimeAnswer

internal suspend fun sendAnswer(session: CoreSession, answer: RuntimeAnswer) {
    session.answer(answer)
}
