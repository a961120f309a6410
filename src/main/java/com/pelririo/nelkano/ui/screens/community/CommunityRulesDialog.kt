/*
 * Shows a modal asking the user to accept a community's rules, in English when the language starts
 * with "en" and in Spanish otherwise. The first line of the chosen list titles the CommunityModal
 * and the remaining lines form the body. Accepting runs community.acceptRules in a coroutine.
 * While it runs, the accepting flag disables both buttons and blocks dismissal, and a failure sets
 * failed to show an error line.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityRulesNotice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun CommunityRulesDialog(
    community: Community,
    notice: CommunityRulesNotice,
    language: String,
) {
    // Any value beginning with "en", such as "en-US", selects English, and every other value,
    // including an empty one, selects Spanish.
    val en = language.startsWith("en")
    val lines = if (en) notice.en else notice.es
    // The scope is tied to this composition, so leaving it cancels an unfinished accept call.
    val scope = rememberCoroutineScope()
    // Both flags are keyed on notice, so a new notice starts without a pending or failed state.
    var accepting by remember(notice) { mutableStateOf(false) }
    var failed by remember(notice) { mutableStateOf(false) }
    // Dismissing is ignored while an accept request is in flight.
    val dismiss = { if (!accepting) community.dismissRules() }
    // The first line becomes the title, so the chosen list must be non-empty or first() throws.
    CommunityModal(
        title = lines.first(),
        close = dismiss,
        body = {
            lines.drop(1).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Text(
                if (en) "After accepting, retry sending or publishing."
                else "Tras aceptar, vuelve a pulsar enviar o publicar."
            )
            if (failed) {
                Text(
                    if (en) "Couldn't save your choice. Close this notice and try again."
                    else "No se pudo guardar tu decisión. Cierra este aviso y vuelve a intentarlo.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        footer = {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = dismiss, enabled = !accepting) {
                    Text(if (en) "Not now" else "Ahora no")
                }
                // Clearing failed before launching hides the earlier error while the retry runs.
                TextButton(
                    onClick = {
                        accepting = true
                        failed = false
                        scope.launch {
                            try {
                                community.acceptRules(notice)
                            } catch (e: CancellationException) {
                                // Rethrowing keeps a cancellation, such as the dialog leaving
                                // composition, from showing up as a save failure.
                                throw e
                            } catch (e: Exception) {
                                failed = true
                            } finally {
                                // Runs on success, failure and cancellation alike, so the buttons
                                // are enabled again once the call ends.
                                accepting = false
                            }
                        }
                    },
                    enabled = !accepting,
                ) {
                    Text(if (en) "Accept the rules" else "Aceptar las normas")
                }
            }
        },
    )
}
