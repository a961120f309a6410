/*
 * Builds the game library screen. It filters the library's games by chosen system and title query,
 * orders them by the chosen sort mode, and shows them as a grid or a list, or as an empty-state
 * card when nothing is left. Query, system, sort, selection and selection mode live in saveable
 * state. Several effects keep that state in line with changing games, imports and Steam requests.
 * Choosing the "steam" system hands the content area to SteamLibraryContent and hides the
 * selection UI and the item count.
 */
package com.pelririo.nelkano.ui.screens.library

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelririo.nelkano.application.LibraryState
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.BrowserView
import com.pelririo.nelkano.ui.BrowserViewPreferences
import com.pelririo.nelkano.ui.components.BrowserEmptyState
import com.pelririo.nelkano.ui.components.BrowserModuleFilterActions
import com.pelririo.nelkano.ui.components.BrowserSelectionHeader
import com.pelririo.nelkano.ui.components.GameBrowserHeader
import com.pelririo.nelkano.ui.components.GamepadHorizontalRows
import com.pelririo.nelkano.ui.components.LibraryFilters
import com.pelririo.nelkano.ui.components.LibrarySortMode
import com.pelririo.nelkano.ui.components.localized
import com.pelririo.nelkano.ui.components.orderedLibrary
import com.pelririo.nelkano.ui.components.pageContentPadding
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_library
import com.pelririo.nelkano.ui.resources.ui_search
import com.pelririo.nelkano.ui.theme.NelkanoColors

import kotlinx.coroutines.launch

/**
 * Passing null for steam removes the "steam" system choice. Passing null for browserViews falls
 * back to preferences remembered by this composable only.
 */
@Composable
fun LibraryScreen(
    library: LibraryState,
    onImport: () -> Unit,
    onGame: (GameDescriptor) -> Unit,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    extensionRevision: Long = 0,
    moduleFilterActive: Boolean = false,
    steam: SteamLibraryUi? = null,
    onTransfers: (() -> Unit)? = null,
    transferNotice: @Composable () -> Unit = {},
    onProfile: (() -> Unit)? = null,
    browserViews: BrowserViewPreferences? = null,
) {
    // The state holder is kept, not only its delegate, so the grid and list items can read and
    // change the selection directly. Selection holds game id strings.
    val selectionState = rememberSaveable { mutableStateOf(emptyList<String>()) }
    var selection by selectionState
    val selectingState = rememberSaveable { mutableStateOf(false) }
    var selecting by selectingState
    var query by rememberSaveable { mutableStateOf("") }
    var selectedSystem by rememberSaveable { mutableStateOf("") }
    var sortMode by rememberSaveable { mutableStateOf(LibrarySortMode.ALPHABETICAL.name) }
    // Starts at the current revision, so the first composition never counts as a new import.
    var lastImportRevision by rememberSaveable { mutableStateOf(library.importRevision) }
    val scope = rememberCoroutineScope()
    // Sorting makes the context independent of the order in which games were picked.
    val context = UiContext(surface = "library", selection = selection.sorted())
    // When the game list changes, this drops ids of games that no longer exist. Selection mode
    // ends only if a non-empty selection loses every entry; for example, [a, b] with both removed
    // gives an empty list and selecting = false.
    LaunchedEffect(library.games) {
        val visible = selection.filter { id -> library.games.any { it.id.value == id } }
        if (selection.isNotEmpty() && visible.isEmpty()) selecting = false
        selection = visible
    }
    // A saved "steam" choice becomes "all systems" when steam is null, but selectedSystem itself
    // is kept.
    val activeSystem = if (selectedSystem == "steam" && steam == null) "" else selectedSystem
    // This acts only when the flag is true. It switches to Steam and clears query and selection,
    // then calls consumeShowLibrary.
    LaunchedEffect(steam?.showLibrary) {
        val requestedSteam = steam
        if (requestedSteam?.showLibrary == true) {
            selectedSystem = "steam"
            query = ""
            selection = emptyList()
            selecting = false
            requestedSteam.consumeShowLibrary()
        }
    }
    val steamSelected = activeSystem == "steam" && steam != null
    // Distinct system ids appear in the order they first occur in the games, with "steam" added
    // last when steam is present.
    val systems = library.games.map { it.systemId }.distinct().let { if (steam == null) it else it + "steam" }
    val steamConnected = steam?.connected
    // This re-runs when either key changes, so connecting while Steam is already selected also
    // triggers load.
    LaunchedEffect(steamSelected, steamConnected) { if (steamSelected && steam?.connected == true) steam.load() }
    val sort = LibrarySortMode.valueOf(sortMode)
    val browser = browserViews ?: remember { BrowserViewPreferences() }
    // The selected skin may ask for the list layout by default.
    val listDefault = rememberSaveable {
        // The check passes only when the model value's string form is exactly the quoted word
        // list. rememberSaveable computes it once, so a later skin change does not update it.
        extensions.selectedSkin()?.model?.get("libraryView")?.toString() == "\"list\""
    }
    // An explicit user choice wins; a null preference falls back to the skin default.
    val listMode = browser.isList(BrowserView.LIBRARY) ?: listDefault
    // Filters reset only when the revision grows; for example, stored 3 and current 4 clears query
    // and system. The stored value is updated in every case.
    LaunchedEffect(library.importRevision) {
        if (library.importRevision > lastImportRevision) {
            query = ""
            selectedSystem = ""
        }
        lastImportRevision = library.importRevision
    }
    // An empty activeSystem matches every system, and an empty query matches every title, because
    // contains("") is true.
    val filtered = library.games.filter { (activeSystem.isEmpty() || it.systemId == activeSystem) && it.title.contains(query, ignoreCase = true) }
    val ordered = orderedLibrary(filtered, sort)
    val visibleIds = ordered.map { it.id.value }
    // This runs whenever the visible ids change and removes selected games that filtering has
    // hidden, so selection actions only cover games on screen.
    LaunchedEffect(visibleIds) { selection = selection.filter(visibleIds::contains) }
    // This also resets extension filters in a coroutine. The trailing Unit gives the lambda the
    // type () -> Unit.
    val resetBrowser = {
        query = ""
        selectedSystem = ""
        sortMode = LibrarySortMode.ALPHABETICAL.name
        scope.launch { resetLibraryFilters(extensions) }
        Unit
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The selection actions panel may take at most 45% of the available height.
        val panelMax = maxHeight * 0.45f
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            GameBrowserHeader(
                title = "Biblioteca",
                query = query,
                onQuery = { query = it },
                onImport = onImport,
                importEnabled = !library.busy,
                context = context,
                extensions = extensions,
                onAction = onAction,
                sortMode = if (steamSelected) LibrarySortMode.ALPHABETICAL else sort,
                onSort = { sortMode = it.name },
                allowDateSort = !steamSelected,
                itemCount = if (steamSelected) null else "${ordered.size} ${localized(if (ordered.size == 1) "juego" else "juegos")}",
                onProfile = onProfile,
                filters = { modifier, compact ->
                    LibraryFilters(
                        system = activeSystem,
                        systems = systems,
                        onSystem = { selectedSystem = it },
                        list = listMode,
                        onList = { browser.setList(BrowserView.LIBRARY, !listMode) },
                        onReset = resetBrowser,
                        modifier = modifier,
                        onTransfers = onTransfers,
                        compact = compact,
                        overflowActions = { dismiss ->
                        BrowserModuleFilterActions(
                            UiSlot.LIBRARY_ACTION,
                            context,
                            extensions,
                            onAction,
                            dismiss,
                            compact,
                        )
                        },
                    )
                },
            )
            // onToggleAll removes the visible ids when all of them are already selected. Otherwise
            // it adds them and drops duplicates; for example, selection [a] with visible [a, b]
            // becomes [a, b].
            if (selecting && !steamSelected) BrowserSelectionHeader(
                count = selection.size,
                allSelected = visibleIds.isNotEmpty() && visibleIds.all { it in selection },
                onClose = { selecting = false; selection = emptyList() },
                onToggleAll = { selection = if (visibleIds.isNotEmpty() && visibleIds.all { it in selection }) selection - visibleIds.toSet() else (selection + visibleIds).distinct() },
                canSelectAll = visibleIds.isNotEmpty(),
            )
            HorizontalDivider(color = NelkanoColors.border)
            transferNotice()
            // Steam content uses the same query and layout choice as the local library.
            if (steamSelected && steam != null) GamepadHorizontalRows {
                SteamLibraryContent(
                    steam = steam,
                    query = query,
                    list = listMode,
                    modifier = Modifier.weight(1f),
                )
            } else {
                when {
                    ordered.isEmpty() -> {
                        // The "empty library" card with an import action appears only when there
                        // are no games at all and no module, system or query filter is active. In
                        // every other case the screen shows "no matches" with a search icon and no
                        // action.
                        val emptyLibrary = library.games.isEmpty() && !moduleFilterActive && activeSystem.isEmpty() && query.isBlank()
                        BrowserEmptyState(
                            icon = if (emptyLibrary) Res.drawable.ui_library else Res.drawable.ui_search,
                            title = if (emptyLibrary) "Tu biblioteca está vacía" else "Ningún juego coincide",
                            description = if (emptyLibrary) "Importa uno o varios juegos del dispositivo." else "Prueba otra búsqueda o restablece los filtros.",
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                            actionLabel = if (emptyLibrary) "Importar juegos" else null,
                            action = if (emptyLibrary) onImport else null,
                            actionEnabled = !library.busy,
                            actionPrimary = emptyLibrary,
                            actionIcon = if (emptyLibrary) Res.drawable.ui_add else null,
                            compact = true,
                        )
                    }
                    else -> GamepadHorizontalRows {
                    val libraryPadding = pageContentPadding(8.dp, 6.dp)
                        // Columns are as many as fit with cells at least 150dp wide.
                        if (!listMode) LazyVerticalGrid(
                            GridCells.Adaptive(150.dp),
                            modifier = Modifier.weight(1f).focusGroup(),
                            contentPadding = libraryPadding,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keying by game id keeps each item's state tied to its game when
                            // sorting or filtering reorders the list. Each item gets the full
                            // ordered list and its index, plus the shared selection state holders.
                            itemsIndexed(ordered, key = { _, item -> item.id.value }) { index, _ ->
                                LibraryGridItem(ordered, selectingState, selectionState, onGame)(this, index)
                            }
                        } else LazyColumn(
                            modifier = Modifier.weight(1f).focusGroup(),
                            contentPadding = libraryPadding,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // This uses the same keying and arguments as the grid, so switching
                            // layouts keeps the selection.
                            itemsIndexed(ordered, key = { _, item -> item.id.value }) { index, _ ->
                                LibraryListItem(ordered, selectingState, selectionState, onGame)(this, index)
                            }
                        }
                    }
                }
            }
            // The panel shows only in selection mode, outside Steam, with at least one game
            // selected.
            if (selecting && !steamSelected && selection.isNotEmpty()) LibrarySelectionActions(context, extensions, onAction, Modifier.heightIn(max = panelMax))
        }
    }
}
