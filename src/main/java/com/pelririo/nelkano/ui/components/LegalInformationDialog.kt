/*
 * Shows a legal-information dialog with three levels: a home list (a third-party licenses entry
 * plus each catalog document), a credits list of notices, and a paged text view for one chosen
 * item. The current language, credits flag and selected item are saved per product, and a back
 * step clears them one level at a time before it dismisses. The catalog and the chosen item's text
 * each load through produceState. Each has its own retry key. A text result is shown only if it
 * belongs to the current target path. The footer, language selector and body are all derived from
 * these states on every recomposition.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_back
import com.pelririo.nelkano.ui.resources.ui_collection
import com.pelririo.nelkano.ui.resources.ui_report
import com.pelririo.nelkano.ui.theme.NelkanoColors
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.compose.resources.DrawableResource

/**
 * Public entry point: an explicit initialLanguage wins, otherwise the "language" entry of the
 * current translations is read, and a missing one gives an empty string; jsonPrimitive throws if
 * that entry is not a JSON primitive.
 */
@Composable
fun LegalInformationDialog(
    product: String,
    onDismiss: () -> Unit,
    initialLanguage: String? = null,
) {
    val language = initialLanguage ?: LocalTranslations.current
        ?.get("language")
        ?.jsonPrimitive
        ?.content
        .orEmpty()
    // The content runs with translations set to null and the extension assets replaced by
    // EmptyExtensionUi, so components nested inside see neither; all dialog strings come from the
    // local text() pairs instead.
    CompositionLocalProvider(
        LocalExtensionAssets provides EmptyExtensionUi,
        LocalTranslations provides null,
    ) {
        LegalInformationContent(product, language, onDismiss)
    }
}

/**
 * Holds the navigation state and the two loads, and picks what the frame, footer and body show
 * from them.
 */
@Composable
private fun LegalInformationContent(
    product: String,
    initialLanguage: String,
    onDismiss: () -> Unit,
) {
    val reader = rememberLegalTextReader()
    // Keyed by product, so opening the dialog for another product resets language, credits and
    // selection; only an "en" prefix gives English, so "en-GB" becomes "en" and "fr" becomes "es".
    var language by rememberSaveable(product) {
        mutableStateOf(if (initialLanguage.startsWith("en")) "en" else "es")
    }
    var showingCredits by rememberSaveable(product) { mutableStateOf(false) }
    var selectedItemId by rememberSaveable(product) { mutableStateOf<String?>(null) }
    // Plain remember, not saved: incrementing it only restarts the catalog load below, which is
    // how the catalog error's Retry works.
    var catalogReloadKey by remember { mutableStateOf(0) }
    val english = language == "en"
    // Every product except "sdk-studio" uses the compact look: section headers, icons on rows and
    // the back button, and compact buttons.
    val compact = product != "sdk-studio"

    // Cierra primero el elemento abierto, luego los créditos y por último el diálogo.
    fun back() {
        when {
            selectedItemId != null -> selectedItemId = null
            showingCredits -> showingCredits = false
            else -> onDismiss()
        }
    }

    // Outside taps and system back go through back(), so they step up one level; the frame's close
    // button calls onDismiss and closes at once.
    PreviewAwareDialog(
        onDismissRequest = ::back,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Starts as null while loading; it reruns whenever the reader, product or reload key
        // changes. A finished load whose catalog is null counts as unavailable and shows the
        // error.
        val catalogState by produceState<LegalCatalogLoad?>(
            initialValue = null,
            reader,
            product,
            catalogReloadKey,
        ) {
            value = loadCatalog(reader, product)
        }
        val catalog = catalogState?.catalog
        // Selection ids carry a "notice:" or "document:" prefix, so a notice and a document
        // sharing the same id never match each other.
        val selectedThirdParty = catalog?.notices?.firstOrNull { item ->
            "notice:${item.id}" == selectedItemId
        }
        val selectedDocument = catalog?.documents?.firstOrNull { item ->
            "document:${item.id}" == selectedItemId
        }
        // A document's path follows the language, so switching language changes targetPath, which
        // restarts the text load and resets the retry key and page index keyed on it.
        val targetPath = when {
            selectedThirdParty != null -> selectedThirdParty.path
            selectedDocument != null -> if (english) selectedDocument.pathEn else selectedDocument.pathEs
            else -> null
        }
        // Keyed on the path, so a new target starts its retry counter again at 0.
        var textReloadKey by remember(targetPath) { mutableStateOf(0) }
        // produceState keeps its last value while a new load runs, so the value can still belong
        // to an older path.
        val textState by produceState<LegalTextLoad?>(
            initialValue = null,
            reader,
            targetPath,
            textReloadKey,
        ) {
            value = targetPath?.let { loadText(it, reader) }
        }
        // Drops a result loaded for a previous path; until the matching load finishes, loadedText
        // is null and the body shows the loading text.
        val loadedText = textState?.takeIf { load -> load.path == targetPath }
        val pages = loadedText?.result?.getOrNull()
        val catalogStillPending = catalogState == null
        val catalogUnavailable = !catalogStillPending && catalog == null
        val textUnavailable = loadedText?.result?.isFailure == true
        // True only on the credits list itself when the catalog has no notices; the empty state
        // then offers its own Back button instead of the footer.
        val atLeastOneNoticeMissing = showingCredits &&
            selectedItemId == null &&
            catalog != null &&
            catalog.notices.isEmpty()
        // Any of these hides the whole footer, including its Back button.
        val documentPaginationUnavailable = catalogUnavailable ||
            textUnavailable ||
            atLeastOneNoticeMissing
        // Saved per target path, so each document or notice starts on its first page.
        var pageIndex by rememberSaveable(targetPath) { mutableStateOf(0) }
        // Clamped so a saved index cannot point past the pages: with 3 pages a stored 5 becomes 2,
        // and with no pages yet the index is 0.
        val currentPageIndex = pageIndex.coerceIn(0, pages?.lastIndex ?: 0)
        val title = when {
            selectedThirdParty != null -> selectedThirdParty.name
            selectedDocument != null -> if (english) selectedDocument.titleEn else selectedDocument.titleEs
            showingCredits -> text(english, "Créditos y licencias", "Credits and licenses")
            product == "sdk-studio" -> text(english, "Acerca de SDK Studio", "About SDK Studio")
            else -> text(english, "Acerca de Nelkano", "About Nelkano")
        }

        // Changing selection, credits or language throws away the scroll state and coroutine
        // scope, so each view opens scrolled to the top.
        key(selectedItemId, showingCredits, language) {
            val scroll = rememberScrollState()
            val scope = rememberCoroutineScope()
            // Also scrolls back to the top when the page changes within the same view.
            LaunchedEffect(targetPath, currentPageIndex) { scrollToStart(scroll) }
            val headerMinHeight = 58.dp
            NelkanoModalFrame(
                title = {
                    Text(
                        text = title,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                },
                onClose = onDismiss,
                bodyScrollState = scroll,
                footer = if (
                    (showingCredits || selectedItemId != null) &&
                    !documentPaginationUnavailable
                ) {
                    {
                        // A local copy lets the null and size checks smart-cast for the page
                        // buttons below.
                        val visiblePages = pages
                        // Page controls appear only for two or more pages; a single page shows
                        // just scrolling and Back.
                        if (visiblePages != null && visiblePages.size > 1) {
                            // Shown one-based: index 0 of 4 pages reads "Page 1 of 4".
                            val pageNumber = currentPageIndex + 1
                            // The polite live region lets accessibility services announce the new
                            // page number after Previous or Next.
                            Text(
                                text = text(
                                    english,
                                    "Página $pageNumber de ${visiblePages.size}",
                                    "Page $pageNumber of ${visiblePages.size}",
                                ),
                                color = NelkanoColors.muted,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics { liveRegion = LiveRegionMode.Polite },
                            )
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Enabled only above the first page, so the index never goes below
                                // 0.
                                ChromeButton(
                                    label = text(english, "Anterior", "Previous"),
                                    onClick = { pageIndex = currentPageIndex - 1 },
                                    compact = compact,
                                    enabled = currentPageIndex > 0,
                                    modifier = Modifier
                                        .weight(1f)
                                        .semantics {
                                            contentDescription = text(
                                                english,
                                                "Página anterior del documento",
                                                "Previous page of the document",
                                            )
                                        },
                                )
                                // Enabled only below the last index, so with 4 pages it stops at
                                // index 3.
                                ChromeButton(
                                    label = text(english, "Siguiente", "Next"),
                                    onClick = { pageIndex = currentPageIndex + 1 },
                                    compact = compact,
                                    enabled = currentPageIndex < visiblePages.lastIndex,
                                    modifier = Modifier
                                        .weight(1f)
                                        .semantics {
                                            contentDescription = text(
                                                english,
                                                "Página siguiente del documento",
                                                "Next page of the document",
                                            )
                                        },
                                )
                            }
                        }
                        // Scroll buttons appear only while reading an item whose content is taller
                        // than the body, which is when maxValue is above 0.
                        if (targetPath != null && scroll.maxValue > 0) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                ChromeButton(
                                    label = text(english, "Subir", "Scroll up"),
                                    onClick = { scope.launch { pageUp(scroll) } },
                                    compact = compact,
                                    enabled = scroll.value > 0,
                                    modifier = Modifier.weight(1f),
                                )
                                ChromeButton(
                                    label = text(english, "Bajar", "Scroll down"),
                                    onClick = { scope.launch { pageDown(scroll) } },
                                    compact = compact,
                                    enabled = scroll.value < scroll.maxValue,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                        // Uses the same one-level back step as the dialog's dismiss request.
                        ChromeButton(
                            label = text(english, "Volver", "Back"),
                            onClick = ::back,
                            modifier = Modifier.fillMaxWidth(),
                            icon = if (compact) Res.drawable.ui_back else null,
                            compact = compact,
                        )
                    }
                } else {
                    null
                },
            ) {
            // The selector shows on the home list, and on a document only when its Spanish and
            // English paths differ; it is hidden on the credits list, on notices, and on documents
            // with a single shared file.
            if (!showingCredits && (
                    selectedItemId == null || (
                        selectedDocument != null &&
                            selectedDocument.pathEs != selectedDocument.pathEn
                        )
                    )
            ) {
                Text(
                    text = if (compact && selectedItemId == null) {
                        text(english, "Idioma del documento", "Document language")
                    } else {
                        text(english, "Idioma", "Language")
                    },
                    color = NelkanoColors.muted,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    listOf("es" to "Español", "en" to "English").forEach { option ->
                        val (code, name) = option
                        // Unselected options get an empty state description, so only the chosen
                        // language is announced as selected.
                        val selectedLabel = if (code == language) {
                            text(english, "Seleccionado", "Selected")
                        } else {
                            ""
                        }
                        ChromeButton(
                            label = name,
                            onClick = { language = code },
                            selected = code == language,
                            compact = compact,
                            modifier = Modifier
                                .weight(1f)
                                .semantics { stateDescription = selectedLabel },
                        )
                    }
                }
            }

            // Body order: catalog loading, catalog error, the selected item's text, the credits
            // list, and otherwise the home list.
            if (catalogState == null) {
                Text(text(english, "Cargando…", "Loading…"))
            } else if (catalog == null) {
                LegalLoadError(
                    english = english,
                    onRetry = { catalogReloadKey += 1 },
                )
            } else if (targetPath != null) {
                if (loadedText == null) {
                    Text(text(english, "Cargando…", "Loading…"))
                } else if (loadedText.result.isFailure) {
                    // Retry raises textReloadKey, which reruns the text load for the same path;
                    // Back returns one level.
                    LegalLoadError(
                        english = english,
                        onBack = ::back,
                        onRetry = { textReloadKey += 1 },
                    )
                } else if (pages != null) {
                    // Lets the user select and copy the text of the current page.
                    SelectionContainer {
                        Text(
                            text = pages[currentPageIndex],
                            color = NelkanoColors.text,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else if (showingCredits) {
                // The header appears only in compact mode, and only if there are rows under it.
                if (compact && catalog.notices.isNotEmpty()) {
                    SettingsSection(text(english, "Dependencias", "Dependencies"))
                }
                // With no notices this empty state is the only way back on screen besides the
                // dialog's own dismiss, because the footer is hidden in this case.
                if (catalog.notices.isEmpty()) {
                    BrowserEmptyState(
                        title = text(
                            english,
                            "No hay avisos disponibles en este paquete.",
                            "No notices are available in this package.",
                        ),
                        description = "",
                        modifier = Modifier.fillMaxWidth(),
                        action = {
                            ChromeButton(
                                label = text(english, "Volver", "Back"),
                                onClick = ::back,
                            )
                        },
                    )
                }
                // Each row stores a prefixed id, which the lookups above turn back into the notice
                // and its path.
                catalog.notices.forEach { item ->
                    LegalNavigationRow(
                        title = item.name,
                        compact = compact,
                        onClick = { selectedItemId = "notice:${item.id}" },
                    )
                }
            } else {
                if (compact) {
                    SettingsSection(text(english, "Información legal", "Legal information"))
                }
                // The credits entry always comes first, then one row per catalog document in
                // catalog order.
                LegalNavigationRow(
                    title = text(english, "Licencias de terceros", "Third-party licenses"),
                    compact = compact,
                    icon = if (compact) Res.drawable.ui_collection else null,
                    onClick = { showingCredits = true },
                )
                // Document rows take their title from the current language.
                catalog.documents.forEach { item ->
                    LegalNavigationRow(
                        title = if (english) item.titleEn else item.titleEs,
                        compact = compact,
                        icon = if (compact) Res.drawable.ui_report else null,
                        onClick = { selectedItemId = "document:${item.id}" },
                    )
                }
            }
            }
        }
    }
}

/**
 * Spanish comes first in the arguments; the English string is returned only when the flag is true.
 */
private fun text(english: Boolean, spanish: String, englishText: String): String =
    if (english) englishText else spanish

@Composable
private fun LegalNavigationRow(
    title: String,
    compact: Boolean,
    icon: DrawableResource? = null,
    onClick: () -> Unit,
) {
    // The subtitle is always empty, and the icon slot is used only when an icon is given.
    SettingsRow(
        title = title,
        subtitle = "",
        onClick = onClick,
        iconContent = icon?.let { resource ->
            {
                InterfaceIcon(
                    resource = resource,
                    label = null,
                    modifier = Modifier.size(18.dp),
                    tint = NelkanoColors.primary,
                )
            }
        },
        showIcon = icon != null,
        compact = compact,
    )
}

/**
 * Shared error view for a failed catalog or text load; Back is offered only when onBack is passed,
 * and the text error passes one while the catalog error does not.
 */
@Composable
private fun LegalLoadError(
    english: Boolean,
    onBack: (() -> Unit)? = null,
    onRetry: () -> Unit,
) {
    BrowserEmptyState(
        title = if (english) {
            "The bundled document could not be opened."
        } else {
            "No se ha podido abrir el documento incluido en la aplicación."
        },
        description = "",
        modifier = Modifier.fillMaxWidth(),
        action = {
            if (onBack != null) {
                ChromeButton(if (english) "Back" else "Volver", onBack)
            }
            ChromeButton(if (english) "Retry" else "Reintentar", onRetry)
        },
    )
}

/** The dialog's back step over held states: an open item first, then the credits list, then dismissing. */
internal fun legalContentBack(onDismiss: () -> Unit, selectedId: androidx.compose.runtime.MutableState<String?>, credits: androidx.compose.runtime.MutableState<Boolean>) {
    // Each call clears exactly one level: with selectedId "notice:x" and credits true, the first
    // call clears the selection, the second clears credits, and only the third calls onDismiss.
    when {
        selectedId.value != null -> selectedId.value = null
        credits.value -> credits.value = false
        else -> onDismiss()
    }
}
