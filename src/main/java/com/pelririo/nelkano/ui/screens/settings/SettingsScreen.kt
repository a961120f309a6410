/*
 * Builds the settings page as a Compose column that mixes fixed rows with buttons the ExtensionUi
 * returns for the settings-section slot. SettingsScreen keeps saveable state for the section and
 * for two dialogs, and reads the language to choose between English and Spanish text. It groups
 * extension buttons by a derived section title, sorts the groups into a fixed order, and then adds
 * the Steam, RPG Maker, module, usage and about rows after them. Each extension button is drawn by
 * setting, which sends both the row click and any toggle switch back through onAction. The RTP
 * import and legal dialogs are drawn above the column whenever their flags are true.
 */
package com.pelririo.nelkano.ui.screens.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.application.RpgRtpState
import com.pelririo.nelkano.application.UsageStatisticsState
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.LocalNelkanoPresentation
import com.pelririo.nelkano.ui.NelkanoPresentation
import com.pelririo.nelkano.ui.systemAvailability
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.LegalInformationDialog
import com.pelririo.nelkano.ui.components.LocalExtensionRevision
import com.pelririo.nelkano.ui.components.LocalTranslations
import com.pelririo.nelkano.ui.components.ModuleIcon
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.SettingsRow
import com.pelririo.nelkano.ui.components.SettingsSection
import com.pelririo.nelkano.ui.components.gamepadVerticalScroll
import com.pelririo.nelkano.ui.components.interfaceSettingIcon
import com.pelririo.nelkano.ui.components.pageContentPadding
import com.pelririo.nelkano.ui.navigation.excludeMainPageSwipe
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_extension
import com.pelririo.nelkano.ui.resources.ui_folder
import com.pelririo.nelkano.ui.resources.ui_update
import com.pelririo.nelkano.ui.theme.NelkanoColors

import kotlinx.serialization.json.jsonPrimitive

import org.jetbrains.compose.resources.painterResource

private const val SHOW_BIOS_SETTINGS = false

/**
 * Nullable callbacks and states decide which rows appear: a null onCheckUpdate, onImportRpgRtp,
 * steamSettings or usageState (or its choice callback) leaves the matching row or section out.
 */
@Composable
fun SettingsScreen(
    ui: ExtensionUi = EmptyExtensionUi,
    context: UiContext = UiContext(),
    onAction: (ExtensionButton) -> Unit = {},
    onModules: () -> Unit = {},
    onSystem: (String) -> Unit = {},
    onImportSystemFiles: () -> Unit = {},
    onCheckUpdate: (() -> Unit)? = null,
    rtpState: RpgRtpState = RpgRtpState(),
    onImportRpgRtp: (() -> Unit)? = null,
    rtpImportAllowed: Boolean = true,
    steamSettings: SteamSettingsUi? = null,
    usageState: UsageStatisticsState? = null,
    onUsageStatisticsChoice: ((Boolean) -> Unit)? = null
) {
    // Read so the screen recomposes when the extension set changes.
    @Suppress("UNUSED_VARIABLE") val extensionRevision = LocalExtensionRevision.current
    // These values use rememberSaveable, so the chosen section and the open dialogs survive
    // recreation of the activity or window; the section starts as "General".
    val selectedSection = rememberSaveable { mutableStateOf("General") }
    val showAbout = rememberSaveable { mutableStateOf(false) }
    val showRtpImport = rememberSaveable { mutableStateOf(false) }
    val translations = LocalTranslations.current
    // The "language" entry of the translation map takes priority over context.language. Any code
    // that starts with "en", such as "en-GB", gives English text, and every other code gives
    // Spanish.
    val language = translations?.get("language")?.jsonPrimitive?.content ?: context.language
    val english = language.startsWith("en")

    // The dialog needs both the flag and an import callback. The confirm button closes the dialog
    // before it starts the import, and it stays disabled while an import is running or while
    // importing is not allowed.
    if (showRtpImport.value && onImportRpgRtp != null) {
        PreviewAwareAlertDialog(
            onDismissRequest = { showRtpImport.value = false },
            title = { Text(if (english) "RPG Maker resources" else "Recursos de RPG Maker") },
            text = {
                SettingsRow(
                    if (english) "RTP packages" else "Paquetes RTP",
                    if (english) "Images, music and sounds shared by some RPG Maker games." else "Imágenes, música y sonidos que comparten algunos juegos de RPG Maker.",
                    onClick = {},
                    enabled = false,
                    iconContent = { Icon(painterResource(Res.drawable.ui_folder), contentDescription = null) },
                    showChevron = true
                )
            },
            confirmButton = {
                ChromeButton(
                    if (english) "Import ZIP" else "Importar ZIP",
                    { showRtpImport.value = false; onImportRpgRtp() },
                    modifier = Modifier.fillMaxWidth(),
                    selected = true,
                    enabled = rtpImportAllowed && !rtpState.importing,
                    icon = Res.drawable.ui_add
                )
            },
        )
    }
    // The product is "android" only for the ANDROID presentation; every other presentation gets
    // "desktop".
    if (showAbout.value) {
        LegalInformationDialog(
            product = if (LocalNelkanoPresentation.current == NelkanoPresentation.ANDROID) "android" else "desktop",
            onDismiss = { showAbout.value = false },
            initialLanguage = language
        )
    }

    val sections = listOf("General")
    // A saved value that is not in sections falls back to the first entry, so with only "General"
    // listed the active section is always "General".
    val activeSection = sections.firstOrNull { it == selectedSection.value } ?: sections.first()
    val pageContext = context.copy(surface = "settings")
    // The buttons are requested with a copy of the context whose surface is set to "settings", and
    // the same list feeds both the grouped sections and the modules section further down.
    val tabButtons = ui.buttons(UiSlot.SETTINGS_SECTION, pageContext)

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The tab row is drawn only when there is more than one section; with a single section it
        // never appears.
        if (sections.size > 1)
            Row(
                Modifier.excludeMainPageSwipe().fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                sections.forEach { title -> ChromeButton(title, { selectedSection.value = title }, Modifier.width(124.dp), activeSection == title, compact = true) }
            }
        // weight(1f) gives this column the height left over below the tab row, so it scrolls by
        // itself, and focusGroup keeps gamepad focus movement among its rows.
        Column(
            Modifier.weight(1f).fillMaxWidth().gamepadVerticalScroll(rememberScrollState()).focusGroup().padding(pageContentPadding(12.dp, 2.dp, 20.dp)),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (activeSection == "General" && onCheckUpdate != null) {
                SettingsSection("Aplicación")
                SettingsRow(
                    "Actualización de Nelkano",
                    "Comprobar si hay una nueva versión",
                    onClick = onCheckUpdate,
                    iconContent = { Icon(painterResource(Res.drawable.ui_update), contentDescription = null) },
                    showChevron = true
                )
            }
            // Since activeSection can only be "General" here, the else branch is the one that
            // renders.
            if (activeSection == "BIOS") {
                SettingsSection("Archivos de sistema")
                SettingsRow(
                    if (LocalNelkanoPresentation.current.systemAvailability.allows("switch")) "BIOS y claves" else "BIOS",
                    if (LocalNelkanoPresentation.current.systemAvailability.allows("switch")) "GBA: gba_bios.bin · Switch: prod.keys y title.keys" else "GBA: gba_bios.bin",
                    value = "Importar",
                    icon = "▤",
                    onClick = onImportSystemFiles
                )
            } else {
                // The 3DS key import row appears only when the current presentation's system
                // availability allows "3ds".
                if (LocalNelkanoPresentation.current.systemAvailability.allows("3ds")) {
                    SettingsSection("Nintendo 3DS")
                    SettingsRow(
                        "Importar claves de 3DS",
                        "aes_keys.txt y, si el juego lo necesita, seeddb.bin",
                        onClick = onImportSystemFiles,
                        showChevron = true
                    )
                }
                val orderedSections = listOf("Apariencia", "Controles", "Biblioteca", "Cuenta")
                // Module buttons are left out here and drawn after the fixed Módulos row. Groups
                // are sorted by their case-insensitive position in orderedSections, and unknown
                // titles get 4, so they come last. For example, groups "Funciones adicionales",
                // "Controles", "Apariencia" get keys 4, 1, 0 and render as Apariencia, Controles,
                // Funciones adicionales. Because the sort is stable, unknown groups keep the order
                // in which they first appear.
                tabButtons.filterNot { it.sectionTitle() == "Módulos" }.groupBy { it.sectionTitle() }.entries.sortedBy { entry ->
                    orderedSections.indexOfFirst { it.equals(entry.key, true) }.takeIf { it >= 0 } ?: orderedSections.size
                }.forEach { (sectionTitle, sectionButtons) ->
                    val visibleButtons = sectionButtons
                    SettingsSection(sectionTitle)
                    // In Biblioteca, when Steam settings exist, the Steam row goes after the
                    // basics "manage" button, or after the last button if that one is missing.
                    // Elsewhere the index is -1, which no index ever matches.
                    val steamIndex = if (sectionTitle == "Biblioteca" && steamSettings != null) {
                        visibleButtons.indexOfFirst { it.contribution.moduleId.value == "nelkano.basics" && it.contribution.id == "manage" }.takeIf { it >= 0 } ?: visibleButtons.lastIndex
                    } else -1
                    // Sorting descending on a Boolean puts the control editor button first,
                    // because true sorts above false; the stable sort keeps the other buttons in
                    // their original order.
                    val orderedButtons = if (sectionTitle == "Controles") visibleButtons.sortedByDescending { it.contribution.moduleId.value == "nelkano.control-editor" && it.contribution.id == "editor" } else visibleButtons
                    orderedButtons.forEachIndexed { index, button ->
                        setting(onAction, ui, button)
                        if (index == steamIndex && steamSettings != null) SteamAccountRow(english, steamSettings)
                    }
                }
                // When no extension button produced a Biblioteca group, the Steam row gets its own
                // Biblioteca section so it is still shown.
                if (steamSettings != null && tabButtons.none { it.sectionTitle() == "Biblioteca" }) {
                    SettingsSection("Biblioteca")
                    SteamAccountRow(english, steamSettings)
                }
                if (onImportRpgRtp != null) {
                    SettingsSection("RPG Maker")
                    // The status text is chosen in priority order: an import in progress, then
                    // import not allowed, then rtpState.message, then the installed count (for
                    // example "Standard installed · 120 files"), and otherwise a general
                    // description.
                    val runtimeStatus = when {
                        rtpState.importing -> if (english) "Importing Standard resources…" else "Importando los recursos Standard…"
                        !rtpImportAllowed -> if (english) "Close the game before updating shared resources" else "Cierra el juego para actualizar los recursos compartidos"
                        else -> rtpState.message ?: if (rtpState.installed) {
                            if (english) "Standard installed · ${rtpState.fileCount} files" else "Standard importado · ${rtpState.fileCount} archivos"
                        } else {
                            if (english) "Shared images, music and sounds" else "Imágenes, música y sonidos compartidos"
                        }
                    }
                    SettingsRow(
                        if (english) "RPG Maker resources" else "Recursos de RPG Maker",
                        runtimeStatus,
                        onClick = { showRtpImport.value = true },
                        iconContent = { Icon(painterResource(Res.drawable.ui_folder), contentDescription = null) },
                        showChevron = true
                    )
                }
                // The fixed Módulos row always comes first, and the extension buttons whose title
                // is "Módulos" follow below it.
                SettingsSection("Módulos")
                SettingsRow(
                    "Módulos",
                    "Funciones instaladas en la aplicación",
                    onClick = onModules,
                    iconContent = { Icon(painterResource(Res.drawable.ui_extension), contentDescription = null) },
                    showChevron = true
                )
                tabButtons.filter { it.sectionTitle() == "Módulos" }.forEach { setting(onAction, ui, it) }
                // The usage statistics settings need both the state and the choice callback; if
                // either is null, nothing is drawn.
                if (usageState != null && onUsageStatisticsChoice != null) {
                    UsageStatisticsSettings(english, usageState, onUsageStatisticsChoice)
                }
                SettingsSection(if (english) "Information" else "Información")
                SettingsRow(
                    if (english) "About Nelkano" else "Acerca de Nelkano",
                    if (english) "Credits, licenses and privacy" else "Créditos, licencias y privacidad",
                    icon = "ⓘ",
                    onClick = { showAbout.value = true },
                    showChevron = true
                )
            }
        }
    }
}

/**
 * An explicit section wins after trimming. Otherwise the category decides: a null section with
 * category "emulation" gives "Emulación", and any category other than appearance or emulation
 * gives "Funciones adicionales".
 */
private fun ExtensionButton.sectionTitle(): String = contribution.section?.trim() ?: when (contribution.category) {
    "appearance" -> "Apariencia"
    "emulation" -> "Emulación"
    else -> "Funciones adicionales"
}

/**
 * Draws one extension contribution as a settings row; its enabled flag controls whether the row is
 * enabled and which colour the icon gets.
 */
@Composable
private fun setting(onAction: (ExtensionButton) -> Unit, ui: ExtensionUi, button: ExtensionButton) {
    val supported = button.contribution.enabled
    // Only "toggle" contributions get a trailing Switch. The switch shows contribution.checked and
    // calls the same onAction as a row click, so the displayed state changes only when the
    // extension returns an updated button.
    val control: (@Composable () -> Unit)? = if (button.contribution.kind == "toggle") {
        { Switch(button.contribution.checked, { onAction(button) }, enabled = button.contribution.enabled) }
    } else null
    // The icon is loaded from iconOwner, or from moduleId when iconOwner is null. It is tinted
    // primary when enabled and disabled otherwise. The built-in interface icon is offered as a
    // fallback only when the icon belongs to the button's own module.
    SettingsRow(
        button.contribution.label,
        button.contribution.description ?: "",
        onClick = { onAction(button) },
        enabled = supported,
        iconContent = {
            ModuleIcon(
                ui,
                button.contribution.iconOwner ?: button.contribution.moduleId,
                button.contribution.icon,
                button.contribution.label,
                modifier = Modifier.size(18.dp),
                tint = if (button.contribution.enabled) NelkanoColors.primary else NelkanoColors.disabled,
                fallbackIcon = if (button.contribution.iconOwner == null || button.contribution.iconOwner == button.contribution.moduleId) interfaceSettingIcon(button.contribution.moduleId.value, button.contribution.id) else null
            )
        },
        trailingContent = control,
        showChevron = true
    )
}
