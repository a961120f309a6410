package com.pelririo.nelkano.modular

import android.net.Uri
import android.widget.Toast
import com.pelririo.nelkano.application.RpgRtpLibrary
import com.pelririo.nelkano.domain.ResourceRef
import java.util.concurrent.CancellationException

/**
 * Importa un RTP desde el selector de documentos y avisa con un Toast si la importación falla.
 */
@Suppress("detekt.LongMethod", "detekt.NestedBlockDepth")
 suspend fun importRtp(library: RpgRtpLibrary, uri: Uri, activity: MainActivity) {
    try {
        library.import(ResourceRef(uri.toString()))
    } catch (error: CancellationException) {
        // Coroutine cancellation uses this exception type, so it is rethrown to let the caller
        // stop instead of showing a failure Toast.
        throw error
    } catch (error: Exception) {
        // Any other failure ends the import with one Toast, using a fixed text when the error has
        // no message.
        Toast.makeText(activity, error.message ?: "No se pudo importar el RTP.", Toast.LENGTH_LONG).show()
    }
}
