package com.pelririo.nelkano.modular

import android.net.Uri
import android.widget.Toast
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.platform.android.AndroidSystemFiles
import java.util.concurrent.CancellationException

/**
 * Importa uno a uno los documentos de sistema elegidos y muestra el resultado de cada importación.
 */
 suspend fun importSystemFiles(uris: List<Uri>, fileImporter: AndroidSystemFiles, activity: MainActivity) {
    for (uri in uris) {
        val message = try {
            "Importado ${fileImporter.import(ResourceRef(uri.toString()))}"
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the loop stops and no further files are imported or
            // announced.
            throw error
        } catch (error: Throwable) {
            // Other failures only affect this file; the loop goes on with the next URI.
            error.message ?: "No se pudo importar el archivo de sistema"
        }
        // One Toast per URI, whether it succeeded or failed; an empty list shows nothing.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
