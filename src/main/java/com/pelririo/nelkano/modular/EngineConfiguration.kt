/*
 * Applies one name/value setting to the active session's engine through the application's engine
 * operations, and shows a long toast if the call fails.
 */
package com.pelririo.nelkano.modular

import android.widget.Toast

import com.pelririo.nelkano.application.SessionState

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.configureCurrentEngine(
    current: SessionState.Active,
    name: String,
    value: String,
) {
    try {
        (application as NelkanoApplication).engineOperations().configureCurrent(current.session, name, value)
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops, rather than being reported as a
        // configuration failure.
        if (error is CancellationException) throw error
        // Falls back to a fixed message when the error carries none.
        Toast.makeText(this, error.message ?: "No se pudo configurar el motor", Toast.LENGTH_LONG).show()
    }
}
