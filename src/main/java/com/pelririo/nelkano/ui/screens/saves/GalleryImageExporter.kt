/*
 * Exports one gallery image through the gallery owner and reports the outcome in the shared status
 * state. Whatever happens, the finally block passes false for the exporting flag.
 */
package com.pelririo.nelkano.ui.screens.saves

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.GalleryImage
import com.pelririo.nelkano.application.GalleryOwner

import java.util.concurrent.CancellationException

internal class GalleryImageExporter(
    private val gallery: GalleryOwner,
    private val image: GalleryImage,
    private val status: MutableState<String?>,
    private val exporting: MutableState<Boolean>,
) {
    suspend fun export() {
        try {
            // A false return leaves the status unchanged, so only a successful export shows a
            // message.
            if (gallery.export(image)) {
                setStatus(status, "Imagen guardada en la galería.")
            }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels, instead of being reported
            // as a failed save.
            throw cancellation
        } catch (error: Exception) {
            setStatus(status, "No se pudo guardar la imagen.")
        } finally {
            setExporting(exporting, false)
        }
    }
}
