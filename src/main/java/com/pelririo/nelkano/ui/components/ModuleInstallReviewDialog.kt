/*
 * Builds the Compose review dialog for installing a module, showing what a ModuleStatus and its
 * descriptor declare before the user calls onApprove or onDismiss. The main composable reads
 * capabilities, dependencies, integrations, platforms and author, and lays each section out in
 * ReviewBlock cards inside a modal frame. A saveable expanded flag switches a selectable technical
 * section that repeats the raw identifiers. IntegrationReview splits each integration string into
 * a title and a description, and knownModuleName maps a fixed set of module ids to display names
 * for both dependencies and integrations.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.sdk.HostPlatform
import com.pelririo.nelkano.sdk.ModuleStatus
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlin.text.isBlank
import kotlin.text.startsWith

/**
 * The whole body is the trailing lambda of ProtectedModuleUi. onApprove is wired only to the
 * Instalar button. The Cancelar button, the frame's close action and a dialog dismiss request all
 * call onDismiss.
 */
@Composable
internal fun ModuleInstallReviewDialog(
    review: ModuleStatus,
    name: String,
    onApprove: () -> Unit,
    onDismiss: () -> Unit
) = ProtectedModuleUi {
    val descriptor = review.descriptor
    // Exact string match on the capability value. The two flags choose which Install button
    // variant is drawn and which extra warning blocks appear, and both can be true at once.
    val nativeComponents = descriptor.capabilities.any {
        it.value == "native.components"
    }
    val nativeExecute = descriptor.capabilities.any {
        it.value == "native.execute"
    }
    // The keys reset the flag to collapsed whenever the module id, version or author changes, so a
    // different module never opens with the details already expanded. rememberSaveable also keeps
    // the flag across configuration changes.
    val technicalExpanded = rememberSaveable(
        descriptor.id.value,
        descriptor.version,
        review.author
    ) { mutableStateOf(false) }
    // Computed outside the semantics block and read at the stateDescription assignment.
    // Accessibility services therefore hear the expanded or collapsed state separately from the
    // button's visible label.
    val technicalState = localized(if (technicalExpanded.value) "Expandido" else "Contra\u00eddo")
    // usePlatformDefaultWidth = false drops the platform's default dialog width, so the frame's
    // own 560.dp maxWidth sets the width.
    PreviewAwareDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The title falls back to the descriptor id when name is empty or only whitespace.
        NelkanoModalFrame(
            title = {
                LocalizedText(
                    if (name.isBlank()) descriptor.id.value else name,
                    fontWeight = FontWeight.Bold
                )
            },
            onClose = onDismiss,
            maxWidth = 560.dp,
            footer = {
                NelkanoModalActions {
                    ChromeButton("Cancelar", onDismiss)
                    // With neither native flag set, the button is drawn selected with its plain
                    // label. Otherwise it is drawn unselected with InstallLabel as its content.
                    // Both variants call the same onApprove.
                    if (!nativeComponents && !nativeExecute) {
                        ChromeButton(
                            "Instalar",
                            onApprove,
                            selected = true)
                    } else {
                        ChromeButton(
                            "Instalar",
                            onApprove,
                            content = { InstallLabel() })
                    }
                }
            }) {
            ReviewBlock {
                // Only the "Versión" label goes through localized. The version string itself is
                // appended raw after a single space.
                LocalizedText(
                    localized("Versi\u00f3n") + " " + descriptor.version,
                    fontWeight = FontWeight.Bold
                )
                LocalizedText(
                    "Firma comprobada",
                    color = NelkanoColors.primary,
                    fontWeight = FontWeight.Bold
                )
                LocalizedText(
                    "La firma identifica al autor y comprueba la integridad del paquete; " +
                        "no acredita que su c\u00f3digo sea de confianza.",
                    color = NelkanoColors.muted,
                    fontSize = 13.sp
                )
            }
            // Native components are listed before full access, and each gets its own card.
            if (nativeComponents) {
                ReviewBlock { NativeCodeReview() }
            }
            if (nativeExecute) {
                ReviewBlock { FullAccessReview() }
            }
            LocalizedText("Permisos que concedes", fontWeight = FontWeight.Bold)
            // With no capabilities, this single muted line replaces the list, and the forEach
            // below draws nothing.
            if (descriptor.capabilities.isEmpty()) {
                LocalizedText(
                    "No solicita permisos adicionales",
                    color = NelkanoColors.muted
                )
            }
            // Sorted by display label, not by raw value. The technical section sorts by raw value,
            // so the two lists can appear in different orders.
            descriptor.capabilities
                .sortedBy { moduleCapabilityLabel(it.value) }
                .forEach { capability ->
                    val copy = moduleCapabilityInfo(capability.value)
                    ReviewBlock {
                        LocalizedText(
                            copy?.label ?: "Permiso adicional",
                            fontWeight = FontWeight.Bold
                        )
                        LocalizedText(
                            copy?.description ?: "No hay una descripci\u00f3n para este permiso. " +
                                "Revisa su identificador antes de instalar.",
                            color = NelkanoColors.muted,
                            fontSize = 13.sp
                        )
                        // copy is null for capability values that moduleCapabilityInfo does not
                        // know. For those, the fallback label and description are shown, and the
                        // raw identifier is made selectable so it can be copied.
                        if (copy == null) {
                            SelectionContainer {
                                LocalizedText(
                                    capability.value,
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }
                }
            // Dependencies keep their declared order. They are not sorted, unlike capabilities and
            // platforms.
            if (descriptor.dependencies.isNotEmpty()) {
                LocalizedText(
                    "Necesita otros m\u00f3dulos",
                    fontWeight = FontWeight.Bold
                )
                descriptor.dependencies.forEach { dependency ->
                    ReviewBlock {
                        // Ids missing from knownModuleName's fixed table are shown raw as the card
                        // title.
                        val knownName = knownModuleName(dependency.id.value)
                        LocalizedText(
                            knownName ?: dependency.id.value,
                            fontWeight = FontWeight.Bold
                        )
                        LocalizedText(
                            if (dependency.optional) {
                                "Opcional: se utilizar\u00e1 si est\u00e1 disponible."
                            } else {
                                "Obligatorio para utilizar este m\u00f3dulo."
                            },
                            color = NelkanoColors.muted,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            // Integrations are plain strings, and IntegrationReview gives each one its own card.
            if (review.integrations.isNotEmpty()) {
                LocalizedText(
                    "Conexiones con otros m\u00f3dulos y servicios",
                    fontWeight = FontWeight.Bold
                )
                review.integrations.forEach { integration ->
                    IntegrationReview(integration)
                }
            }
            LocalizedText("Compatibilidad", fontWeight = FontWeight.Bold)
            // Sorted by enum name. Every platform other than ANDROID is labelled "Escritorio", so
            // two non-Android platforms would both read that way.
            descriptor.platforms.sortedBy { it.name }.forEach { platform ->
                LocalizedText(
                    if (platform == HostPlatform.ANDROID) "Android" else "Escritorio",
                    color = NelkanoColors.muted
                )
            }
            // The label names the action the tap will perform: hide when expanded, show when
            // collapsed.
            val technicalToggleDescription = if (technicalExpanded.value) {
                "Ocultar detalles t\u00e9cnicos"
            } else {
                "Detalles t\u00e9cnicos"
            }
            // The click flips the saveable flag, and recomposition then adds or removes the block
            // below. selected mirrors the same flag.
            ChromeButton(
                technicalToggleDescription,
                { technicalExpanded.value = !technicalExpanded.value },
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        stateDescription = technicalState
                        // testTag gives the toggle a stable identifier by which test tooling can
                        // find it. Renaming it changes that lookup.
                        testTag = "module-install-details-toggle"
                    },
                selected = technicalExpanded.value)
            if (technicalExpanded.value) {
                // One SelectionContainer wraps the whole column, so every technical value inside
                // can be selected and copied together.
                SelectionContainer {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .semantics {
                                testTag = "module-install-technical-details"
                            },
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        TechnicalReviewValue(
                            "Identificador del m\u00f3dulo",
                            descriptor.id.value
                        )
                        TechnicalReviewValue(
                            "Versi\u00f3n del SDK",
                            descriptor.sdkVersionRange
                        )
                        TechnicalReviewValue("Identidad del autor", review.author)
                        LocalizedText("Identificadores de permisos", fontWeight = FontWeight.Bold)
                        // Raw capability values sorted alphabetically. An empty capability list
                        // leaves only the heading.
                        descriptor.capabilities.sortedBy { it.value }.forEach { capability ->
                            LocalizedText(
                                capability.value,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                        if (descriptor.dependencies.isNotEmpty()) {
                            LocalizedText(
                                "Dependencias declaradas",
                                fontWeight = FontWeight.Bold
                            )
                            // Each line reads id · versionRange · status. Only the status word
                            // passes through localized; the id and range are shown as declared.
                            descriptor.dependencies.forEach { dependency ->
                                LocalizedText(
                                    "${dependency.id.value} \u00b7 ${dependency.versionRange} \u00b7 " +
                                        localized(if (dependency.optional) "Opcional" else "Obligatorio"),
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                        if (review.integrations.isNotEmpty()) {
                            LocalizedText(
                                "Integraciones declaradas",
                                fontWeight = FontWeight.Bold
                            )
                            // Integration strings appear here verbatim, without the parsing
                            // IntegrationReview applies to them above.
                            review.integrations.forEach { integration ->
                                LocalizedText(
                                    integration,
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A full-width card that uses the same 8.dp shape for its background and its border. It adds 12.dp
 * of inner padding and 6.dp spacing between children. The ColumnScope receiver lets callers use
 * column-scoped modifiers.
 */
@Composable
private fun ReviewBlock(content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier
            .fillMaxWidth()
            .background(NelkanoColors.surface, SkinShape(8.dp))
            .border(1.dp, NelkanoColors.border, SkinShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )

/**
 * Emits two texts straight into the caller's layout with no container of its own, so their spacing
 * comes from the enclosing Column's 8.dp arrangement.
 */
@Composable
private fun TechnicalReviewValue(label: String, value: String) {
    LocalizedText(label, fontWeight = FontWeight.Bold)
    LocalizedText(value, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

@Composable
private fun IntegrationReview(value: String) {
    // Entries are either "Servidor: <server>" or "<module id> / <name> ...", optionally ending
    // in " (opcional)" or " (obligatorio)".
    val serverName = value.takeIf { it.startsWith("Servidor: ") }?.removePrefix("Servidor: ")
    // Parsing cuts at the first " (" and then splits at most once on " / ". For example,
    // "nelkano.control-editor / icons (opcional)" becomes ["nelkano.control-editor", "icons"].
    // This runs for server strings too, where the result is simply unused.
    val dependencyTitle = value.substringBefore(" (")
        .split(" / ", limit = 2)
    // split always returns at least one element, so without " / " moduleId is the whole text
    // before " (". For instance, "Publica: x" gives moduleId "Publica: x", which knownModuleName
    // maps to null.
    val moduleId = dependencyTitle.firstOrNull()
    val knownName = moduleId?.let(::knownModuleName)
    val moduleName = knownName
    // Holds the first space-delimited word after " / ". In the example above that is "icons"; with
    // no " / " it is null.
    val version = dependencyTitle.getOrNull(1)?.substringBefore(' ')
    ReviewBlock {
        LocalizedText(
            if (serverName != null) {
                "Servidor externo declarado"
            } else {
                // A known module name takes precedence over the "Publica: " prefix when the title
                // is chosen.
                moduleName ?: when {
                    value.startsWith("Publica: ") ->
                        "Ofrece funciones a otros m\u00f3dulos"
                    else -> "Integraci\u00f3n con otros m\u00f3dulos"
                }
            },
            fontWeight = FontWeight.Bold
        )
        if (serverName != null) {
            SelectionContainer {
                LocalizedText(
                    serverName,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        } else {
            // The two control-editor cases are checked first, by module id plus second segment.
            // The "Publica: " prefix comes next, and everything else gets the generic text.
            LocalizedText(
                when {
                    moduleId == "nelkano.control-editor" &&
                        version == "system-buttons" ->
                        "Permite mover, cambiar de tama\u00f1o y mostrar u ocultar " +
                            "el bot\u00f3n del m\u00f3dulo desde el Editor de controles."
                    moduleId == "nelkano.control-editor" &&
                        version == "icons" ->
                        "Permite aportar iconos al Editor de controles."
                    value.startsWith("Publica: ") ->
                        "Otros m\u00f3dulos compatibles pueden utilizar las funciones que ofrece."
                    else -> "Utiliza funciones declaradas por otros m\u00f3dulos compatibles."
                },
                color = NelkanoColors.muted,
                fontSize = 13.sp
            )
        }
        // The suffix checks are exact and case-sensitive, including the leading space. A value
        // ending in neither suffix gets no optional or required note.
        if (value.endsWith(" (opcional)")) {
            LocalizedText(
                "Opcional: el m\u00f3dulo puede activarse sin esta integraci\u00f3n.",
                color = NelkanoColors.muted,
                fontSize = 12.sp
            )
        } else if (value.endsWith(" (obligatorio)")) {
            LocalizedText(
                "Obligatorio para utilizar este m\u00f3dulo.",
                color = NelkanoColors.muted,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * A fixed lookup table. "nelkano.basics" and "nelkano.base" share one name. Any other id returns
 * null, and callers then fall back to the raw id or a generic title.
 */
private fun knownModuleName(id: String): String? = when (id) {
    "nelkano.appearance" -> "Apariencia"
    "nelkano.patches" -> "Parches"
    "nelkano.friends" -> "Amigos"
    "nelkano.basics",
    "nelkano.base" -> "Funciones b\u00e1sicas de Nelkano"
    "nelkano.control-editor" -> "Editor de controles"
    "nelkano.multiplayer" -> "Multijugador"
    else -> null
}
