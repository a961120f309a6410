package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun SessionOwner.finishSynchronizedConsoleMount(
    error: Throwable,
    console: SessionOwner.SynchronizedConsole,
    target: CoreSession,
) {
    // Suppressed exceptions mean the console could not be brought back after the failure.
    if (error.suppressedExceptions.isNotEmpty()) {
        // The cast throws ClassCastException unless the session is still Active at this point; the
        // failed game is kept for the Unavailable state.
        val game = (mutable.value as SessionState.Active).game
        closeAfterFailureLocked(
            error,
            SessionState.Unavailable(game, "No se pudo recuperar la partida de PS1."),
        )
        return
    }
    // Only reached when recovery raised nothing, so the console is restored onto target.
    restoreSynchronizedConsoleLocked(console, target)
}
