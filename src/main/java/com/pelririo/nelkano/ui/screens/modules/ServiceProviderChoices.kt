/*
 * Shows a dialog where the user chooses, for each service that at least one non-builtin module
 * provides, who handles it: automatic selection, the builtin original, or a module's replacement.
 * Provider records come from the ExtensionUi as JSON objects, grouped by their "name" field and
 * cached until the ExtensionUi or a revision counter changes. Choosing an option launches a
 * coroutine that calls selectServiceProvider. Success bumps the revision so the records are read
 * again and the check marks move; failure shows the exception message. Decorating providers are
 * listed as plain text, not as choices.
 */
package com.pelririo.nelkano.ui.screens.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.gamepadVerticalScroll

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import java.util.concurrent.CancellationException

/**
 * The names map turns provider ids into display labels, and the raw id is shown when it has no
 * entry; onClose handles both dismissal and the close button.
 */
@Composable
fun ServiceProviderChoices(
    extensions: ExtensionUi,
    names: Map<String, String>,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The revision is only a key for the remember below, so incrementing it forces
    // serviceProviders() to be queried again after a selection.
    var revision by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each key maps to every provider record sharing that "name"; getValue throws if a record
    // lacks "name".
    val providers = remember(extensions, revision) {
        extensions.serviceProviders()
            .map { provider -> provider.jsonObject }
            .groupBy { it.getValue("name").jsonPrimitive.content }
    }

    // A null owner asks for automatic selection. Each click launches its own coroutine, so rapid
    // clicks can overlap.
    fun choose(name: String, owner: String?) {
        scope.launch {
            try {
                extensions.selectServiceProvider(name, owner)
                revision += 1
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A successful call clears any earlier error, while a failure leaves the revision
                // unchanged so the list keeps its old marks.
                error = e.message
            }
        }
    }

    PreviewAwareAlertDialog(
        onDismissRequest = onClose,
        confirmButton = { GamepadTextButton(onClick = onClose) { Text("Cerrar") } },
        title = { Text("Cada función, elegida por ti") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 520.dp)
                    .gamepadVerticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Elige qué módulo realiza cada función. Automático respeta la " +
                        "prioridad de los módulos. Original recupera la función de Nelkano.",
                )
                // The delegated state is copied to a local so the null check can smart-cast it.
                val currentError = error
                if (currentError != null) Text(currentError, color = MaterialTheme.colorScheme.error)
                // Services whose records are all builtin are hidden. For example, a group holding
                // only a builtin record is dropped, while one with a builtin record and one module
                // record is kept.
                val replaced = providers.filterValues { options ->
                    options.isNotEmpty() && options.any { option ->
                        option.jsonObject["author"]?.jsonPrimitive?.content != "builtin"
                    }
                }
                if (replaced.isEmpty()) Text("Ningún módulo ha sustituido funciones.")
                replaced.forEach { (name, optionsJson) ->
                    HorizontalDivider()
                    Text(serviceLabel(name), style = MaterialTheme.typography.titleSmall)
                    // A missing or JSON null choice means automatic selection.
                    val current = optionsJson.firstOrNull()?.jsonObject?.get("choice")
                        ?.takeIf { it != JsonNull }?.jsonPrimitive?.content
                    GamepadTextButton(onClick = {
                        choose(name, null)
                    }) {
                        Text("${if (current == null) "✓ " else ""}Automático")
                    }
                    // One button appears per builtin record, and each of them selects the same
                    // fixed id.
                    optionsJson.filter {
                        it.jsonObject["author"]?.jsonPrimitive?.content == "builtin"
                    }.forEach { _ ->
                        val selected = "nelkano.base@builtin" == current
                        GamepadTextButton(onClick = {
                            choose(name, "nelkano.base@builtin")
                        }) {
                            Text(
                                (if (selected) "✓ " else "") + "Original de Nelkano",
                            )
                        }
                    }
                    // Replacement options are records that are neither builtin nor in "decorate"
                    // mode.
                    optionsJson.filter { option ->
                        val author = option.jsonObject["author"]?.jsonPrimitive?.content
                        author != "builtin" &&
                            option.jsonObject["mode"]?.jsonPrimitive?.content != "decorate"
                    }
                        .forEach { option ->
                        val value = option.jsonObject
                        val provider = value.getValue("provider").jsonPrimitive.content
                        // Ids take the form provider@author. For example, provider "x" by author
                        // "y" gives "x@y", which is compared with the current choice for the check
                        // mark.
                        val id = provider + "@" +
                            value.getValue("author").jsonPrimitive.content
                        val label = names[provider] ?: provider
                        val selected = id == current
                        // The suffix appears only when applicationWide is explicitly false; a
                        // missing or non-boolean value adds nothing.
                        val detail = label +
                            if (value["applicationWide"]?.jsonPrimitive?.booleanOrNull == false) {
                                " (acciones de módulos)"
                            } else {
                                ""
                            }
                        GamepadTextButton(onClick = {
                            choose(name, id)
                        }) {
                            Text((if (selected) "✓ " else "") + detail)
                        }
                    }
                    // Decorating providers cannot be chosen here. They are only listed, and marked
                    // inactive while the original is the current choice.
                    optionsJson.filter { it.jsonObject["mode"]?.jsonPrimitive?.content == "decorate" }.forEach { option ->
                        val provider = option.jsonObject.getValue("provider").jsonPrimitive.content
                        Text("Ampliación: ${names[provider] ?: provider}${
                            if ("nelkano.base@builtin" == current) " (inactiva)" else ""
                        }")
                    }
                }
            }
        },
    )
}

/**
 * Known service names map to fixed Spanish labels, and any other name is shown unchanged.
 */
private fun serviceLabel(name: String): String = when (name) {
    "nelkano.appearance" -> "Apariencia"
    "nelkano.input" -> "Mandos"
    "nelkano.library" -> "Biblioteca e importación"
    "nelkano.saves" -> "Partidas guardadas"
    "nelkano.engines" -> "Motores de emulación"
    "nelkano.emulation" -> "Controles de la partida"
    "nelkano.media" -> "Capturas y vídeos"
    "nelkano.audio-dsp" -> "Procesamiento de audio"
    "nelkano.audio-mix" -> "Mezcla de sonidos"
    "nelkano.navigation" -> "Navegación"
    "nelkano.player" -> "Reproductor"
    "nelkano.camera" -> "Cámara"
    "nelkano.microphone" -> "Micrófono"
    "nelkano.shared-console" -> "Consola compartida"
    "nelkano.local-link" -> "Cable local"
    "nelkano.online" -> "Conexión entre jugadores"
    "nelkano.transfers" -> "Transferencias"
    "nelkano.game-runtime" -> "Funciones de juegos"
    "nelkano.game-mod" -> "Modificación de juegos"
    "nelkano.environment" -> "Información del dispositivo"
    "nelkano.graphics" -> "Gráficos"
    "nelkano.streaming" -> "Streaming"
    "nelkano.second-screen" -> "Segunda pantalla"
    "nelkano.system-files" -> "Archivos de sistema"
    "nelkano.timeline" -> "Rebobinado y grabaciones"
    "nelkano.resource-packs" -> "Paquetes de recursos"
    else -> name
}
