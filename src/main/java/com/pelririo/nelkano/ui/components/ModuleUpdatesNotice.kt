/*
 * Shows a dialog that lists pending module updates, each as its installed version against the
 * latest release version, above a note to review each update before installing. Choosing to view
 * calls onView; the later button and any outside dismissal both call onDismiss.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.application.ModuleUpdatesState
import com.pelririo.nelkano.ui.theme.NelkanoColors

@Composable
fun ModuleUpdatesNotice(
    state: ModuleUpdatesState,
    onView: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest and the later button share onDismiss, so closing the dialog any other way
    // counts as postponing.
    PreviewAwareAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            GamepadTextButton(onClick = onView) { Text("Ver actualizaciones") }
        },
        dismissButton = {
            GamepadTextButton(onClick = onDismiss) { Text("Más tarde") }
        },
        title = { Text("Actualizaciones de módulos") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 300.dp)
                    .gamepadVerticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Every update must have a non-null latestRelease, or the !! throws. For example,
                // installed 1.0 and release 1.2 gives "Name · 1.0 → 1.2".
                state.updates.forEach { update ->
                    val release = update.module.latestRelease!!
                    LocalizedText(
                        "${update.module.name} · ${update.installedVersion} → ${release.version}"
                    )
                }
                // This note follows the list and is shown even when updates is empty.
                LocalizedText(
                    "Revisa cada actualización antes de instalarla. Los datos del módulo se conservarán.",
                    color = NelkanoColors.muted
                )
            }
        }
    )
}
