/*
 * Shows a confirmation dialog for each streaming approval request and answers it through
 * streaming.approval. Accepting answers true only if RECORD_AUDIO is already granted, and
 * cancelling or dismissing answers false. The activity keeps both the pending request and the
 * dialog.
 */
package com.pelririo.nelkano.modular

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

import com.pelririo.nelkano.platform.android.AndroidStreamingOperations
import com.pelririo.nelkano.platform.android.StreamingApproval

import kotlinx.coroutines.flow.FlowCollector

internal class StreamingRequestSink(
    private val activity: MainActivity,
    private val streaming: AndroidStreamingOperations,
    private val microphonePermission: ActivityResultLauncher<String>
) : FlowCollector<StreamingApproval.Request> {
    override suspend fun emit(value: StreamingApproval.Request) {
        // Set before the dialog appears, so the request stays on the activity until one of the
        // handlers below clears it.
        activity.streamApproval = value
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Iniciar emisión")
            .setMessage("Se enviará el vídeo y audio de «${value.game}» al receptor mediante WebRTC y respaldo HTTP de imagen/audio, usando tu cuenta en ${value.destination}. El micrófono no se utiliza.")
            .setPositiveButton("Iniciar") { _, _ ->
                val microphoneOwned = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                if (microphoneOwned) {
                    streaming.approval.answer(value, true)
                    activity.streamApproval = null
                } else {
                    // The request stays unanswered and streamApproval stays set while the
                    // permission prompt runs.
                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            .setNegativeButton("Cancelar") { _, _ ->
                streaming.approval.answer(value, false)
                activity.streamApproval = null
            }
            .setOnCancelListener {
                // A back press or a touch outside the dialog also declines.
                streaming.approval.answer(value, false)
                activity.streamApproval = null
            }
            .create()
        // emit returns as soon as the dialog is shown, so a following request can overwrite
        // streamApproval while this dialog is still open.
        dialog.show()
        activity.streamDialog = dialog
    }
}
