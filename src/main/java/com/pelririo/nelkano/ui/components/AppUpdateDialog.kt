/*
 * Shows the app update dialog, driven by the owner's state flow, and renders nothing while that
 * state's show flag is false. The current phase picks the confirm button, the dismiss button and
 * the body text. Downloading only appears when owner.canDownload is true, installing waits for
 * idle, and retrying runs check(true) again. Dismissing during a download cancels it, and the
 * dialog cannot be closed while installing.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.AppUpdateOwner
import com.pelririo.nelkano.application.AppUpdatePhase
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_check

@Composable
fun AppUpdateDialog(
    owner: AppUpdateOwner,
    idle: Boolean
) {
    // collectAsState recomposes this dialog on every new state the owner emits.
    val updateState by owner.state.collectAsState()
    if (!updateState.show) return
    val phase = updateState.phase
    val release = updateState.release
    // Phases without a branch get no confirm button, and AVAILABLE gets none when the owner cannot
    // download.
    val confirm: (@Composable () -> Unit)? = when (phase) {
        AppUpdatePhase.AVAILABLE -> if (owner.canDownload) {
            { ChromeButton("Descargar actualización", owner::download, selected = true, modifier = Modifier.fillMaxWidth()) }
        } else null
        // Install stays disabled until idle is true, which matches the READY text shown below.
        AppUpdatePhase.READY -> {
            { ChromeButton("Instalar", owner::install, selected = true, enabled = idle, modifier = Modifier.fillMaxWidth()) }
        }
        AppUpdatePhase.ERROR -> {
            { ChromeButton("Reintentar", { owner.check(true) }, selected = true, modifier = Modifier.fillMaxWidth()) }
        }
        else -> null
    }
    PreviewAwareAlertDialog(
        onDismissRequest = remember(phase, owner) {
            {
                // While downloading, dismissing cancels the download instead of just hiding the
                // dialog.
                if (phase == AppUpdatePhase.DOWNLOADING) owner.cancelDownload()
                else owner.dismiss()
            }
        },
        confirmButton = confirm,
        dismissButton = if (phase == AppUpdatePhase.DOWNLOADING) {
            { ChromeButton("Cancelar descarga", owner::cancelDownload, modifier = Modifier.fillMaxWidth()) }
        } else null,
        title = { LocalizedText("Actualizaciones") },
        text = {
            if (phase == AppUpdatePhase.IDLE) {
                // The owner's message takes precedence over the default up-to-date title.
                BrowserEmptyState(
                    icon = Res.drawable.ui_check,
                    title = updateState.message ?: "Ya tienes la última versión.",
                    description = "${localized("Versión instalada")} ${owner.installed.version}",
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    updateState.message?.let { LocalizedText(it) }
                    when (phase) {
                        AppUpdatePhase.CHECKING -> {
                            CircularProgressIndicator()
                            LocalizedText("Comprobando actualizaciones…")
                        }
                        AppUpdatePhase.AVAILABLE -> {
                            LocalizedText(
                                "${localized(if (owner.canDownload) "Nueva versión de Nelkano" else "Nueva versión pública de Nelkano")} ${release?.installation?.version.orEmpty()}"
                            )
                            // Release notes are shown only when they are not blank.
                            release?.notes?.takeIf(String::isNotBlank)?.let { LocalizedText(it) }
                        }
                        // With a null release, nothing in this branch is shown.
                        AppUpdatePhase.DOWNLOADING -> release?.let { r ->
                            if (r.bytes > 0) {
                                // The fraction is clamped to 0 to 1. For example, 5242880 received
                                // of 10485760 gives 0.5, and any overshoot stays at 1.
                                LinearProgressIndicator(
                                    progress = {
                                        (updateState.received.toFloat() / r.bytes)
                                            .coerceIn(0f, 1f)
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            } else {
                                // When bytes is 0 or less the size is unknown, so an indeterminate
                                // bar is shown and no division happens.
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            // Integer division by 1048576 truncates, so 1572864 received bytes
                            // shows as 1.
                            LocalizedText(
                                "${updateState.received / 1048576} / ${r.bytes / 1048576} MB"
                            )
                        }
                        AppUpdatePhase.READY -> {
                            LocalizedText(
                                if (idle) "La descarga está verificada y lista para instalar."
                                else "Cierra la partida para instalar. Tus datos se conservarán."
                            )
                        }
                        // Installing shows only a spinner, since closeEnabled below blocks closing
                        // in this phase.
                        AppUpdatePhase.INSTALLING -> CircularProgressIndicator()
                        else -> Unit
                    }
                }
            }
        },
        closeEnabled = phase != AppUpdatePhase.INSTALLING,
    )
}
