/*
 * Suspends until extension startup first reports ready, then either prepares a local link
 * directory or opens the given nonce. Any failure is logged and shown as a long toast.
 */
package com.pelririo.nelkano.modular

import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

internal suspend fun MainActivity.launchGbaLocalLinkPrototype(
    app: NelkanoApplication,
    prepareDirectory: Boolean,
    nonce: String
) {
    try {
        app.extensions().startupReady.first { it }
        if (prepareDirectory) app.gbaLocalLinkPrototype().prepareDirectory(nonce)
        else app.gbaLocalLinkPrototype().openNonce(nonce)
    } catch (error: Exception) {
        // Rethrowing cancellation lets the coroutine stop normally instead of reporting it as a
        // failed launch.
        if (error is CancellationException) throw error
        Log.e("NelkanoGbaLocalLink", "Prototype launch failed", error)
        Toast.makeText(this, "No se pudo abrir el cable local: ${error.message}", Toast.LENGTH_LONG).show()
    }
}
