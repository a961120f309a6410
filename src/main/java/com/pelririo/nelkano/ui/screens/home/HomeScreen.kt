/*
 * Builds the home screen as one scrollable column: a recently played carousel, then one entry per
 * extension button in the home-section slot, then a row of library counts. HomeScreen measures the
 * available box once and derives the card width, gutters, gaps and empty-card heights from it,
 * then passes them down. Carousel shows either its empty card or a horizontal row of
 * SwipeShowcaseCard tiles. Every tile takes its artwork position from a map built from the whole
 * library sorted by id, so a game gets the same position in every carousel whatever the carousel's
 * own order.
 */
package com.pelririo.nelkano.ui.screens.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import com.pelririo.nelkano.application.LibraryState
import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.components.GameTile
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.foundation.layout.width
import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.components.GamepadHorizontalRows
import com.pelririo.nelkano.ui.components.GamepadSection
import com.pelririo.nelkano.ui.components.InterfaceIcon
import com.pelririo.nelkano.ui.components.LocalBottomNavigationOverlap
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.ModuleIcon
import com.pelririo.nelkano.ui.components.ChromeButton
import com.pelririo.nelkano.ui.components.gamepadFocus
import com.pelririo.nelkano.ui.components.gamepadVerticalScroll
import com.pelririo.nelkano.ui.navigation.excludeMainPageSwipe
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_gamepad
import com.pelririo.nelkano.ui.resources.ui_collection
import com.pelririo.nelkano.ui.resources.ui_star
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import com.pelririo.nelkano.ui.theme.mixSurface

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import org.jetbrains.compose.resources.DrawableResource

// Vitrina de juegos recientes, secciones aportadas por extensiones y estadísticas de la biblioteca.
@Composable fun HomeScreen(
    library: LibraryState,
    onLibrary: () -> Unit,
    onImport: () -> Unit,
    saves: List<SavedGame> = emptyList(),
    onGame: (GameDescriptor) -> Unit = {},
    extensions: ExtensionUi = EmptyExtensionUi,
    onAction: (ExtensionButton) -> Unit = {},
    onGallery: (() -> Unit)? = null,
) {
    // The remembered object stays the same across recompositions, so GamepadSection receives one
    // stable key for this screen.
    val section = remember { Any() }
    GamepadSection(section, GamepadSection.BODY, true) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val games = library.games
            // Rebuilt only when the games list changes. Each game maps to its rank in id order, so
            // ids "b", "a", "c" give a→0, b→1, c→2.
            val indices = remember(games) {
                games.sortedBy { it.id.value }.mapIndexed { index, game -> game.id to index }.toMap()
            }
            // 69% of the width, capped at 238dp. A 320dp box gives 220.8dp, and a 400dp box gives
            // 276dp, which is capped to 238dp.
            val cardWidth = (maxWidth * 0.69f).coerceAtMost(238.dp)
            val empty = library.games.isEmpty()
            // Wider boxes of 600dp or more get 14dp side gutters, and narrower ones get 8dp.
            val gutter = if (maxWidth >= 600.dp) 14.dp else 8.dp
            // The bottom navigation overlap is left out of the sizing height and added back later
            // as bottom padding, so no content ends up under the bar.
            val bottomGutter = LocalBottomNavigationOverlap.current
            val usableHeight = maxHeight - bottomGutter
            // 3.5% of the usable height, clamped to 12–26dp. A usable height of 600dp gives 21dp,
            // and 800dp gives 28dp, clamped to 26dp.
            val topPadding = (usableHeight * .035f).coerceIn(12.dp, 26.dp)
            // With an empty library, the top gutter and the gaps between sections both use
            // topPadding. Otherwise they stay fixed at 6dp and 20dp.
            val topGutter = if (empty) topPadding else 6.dp
            val sectionGap = if (empty) topPadding else 20.dp
            val bodyHeight = usableHeight - topGutter
            // Alto que queda tras descontar márgenes, separaciones, cabecera y estadísticas.
            val showcaseHeight = (bodyHeight - 20.dp - 2 * sectionGap - 52.dp - 62.dp).coerceAtLeast(242.dp)
            // With an empty library the two fractions add up to 1, so the recent card and the
            // section card split showcaseHeight. With 588dp that is about 314.5dp and 273.5dp.
            // Otherwise both cards are 104dp.
            val recentEmptyHeight = if (empty) showcaseHeight * 0.5348837f else 104.dp
            val sectionEmptyHeight = if (empty) showcaseHeight / 2.15f else 104.dp
            // 5% of the usable height, clamped to 21–37dp.
            val emptyIconSize = (usableHeight * 0.05f).coerceIn(21.dp, 37.dp)

            // Bottom padding is the navigation overlap plus 20dp when the library is empty, or
            // 14dp otherwise.
            Column(
                Modifier.fillMaxSize()
                    .gamepadVerticalScroll(rememberScrollState())
                    .padding(
                        start = gutter,
                        top = topGutter,
                        end = gutter,
                        bottom = bottomGutter + if (empty) 20.dp else 14.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(sectionGap),
            ) {
                // When nothing has been played, the empty card's button imports games if the
                // library is empty and opens the library otherwise. Import is disabled while the
                // library is busy.
                Carousel(
                    title = "Continuar jugando",
                    games = library.recentlyPlayed,
                    onGame = onGame,
                    artworkWidth = cardWidth,
                    artworkIndices = indices,
                    icon = {},
                    empty = {
                        HomeEmptyCard(
                            recentEmptyHeight,
                            emptyIconSize,
                            Res.drawable.ui_gamepad,
                            "Todavía no has jugado",
                            "Tus juegos recientes aparecerán aquí.",
                            action = {
                                ChromeButton(
                                    if (empty) "Importar juegos" else "Biblioteca",
                                    if (empty) onImport else onLibrary,
                                    Modifier.height(34.dp),
                                    selected = empty,
                                    enabled = !(empty && library.busy),
                                    leadingIcon = if (empty) Res.drawable.ui_add else null,
                                )
                            },
                        )
                    },
                )

                // Each button contributed to the home-section slot becomes a carousel or a plain
                // button, in the order the extension UI returns them.
                extensions.buttons(UiSlot.HOME_SECTION, UiContext(surface = "home")).forEach { button ->
                    val contribution = button.contribution
                    // The "section" payload is used only if it is a JSON object. Any other value
                    // leaves config null, and the button is drawn as a plain ChromeButton.
                    val config = contribution.payload["section"]?.let { it as? JsonObject }
                    val kind = config?.get("kind")?.jsonPrimitive?.content
                    if (config != null && kind == "game-carousel") {
                        // A game-carousel config must carry "gameIds", or the !! throws. Repeated
                        // ids collapse into the set.
                        val gameIds = config["gameIds"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet()
                        // Only this one module and contribution pair counts as favorites. It
                        // switches the icon to the star and uses the favorites empty text.
                        val favorites = contribution.moduleId.value == "nelkano.basics" &&
                            contribution.id == "collections-favorites"
                        Carousel(
                            title = contribution.label,
                            games = library.games.filter { it.id.value in gameIds },
                            onGame = onGame,
                            artworkWidth = cardWidth,
                            artworkIndices = indices,
                            icon = {
                                if (favorites) HomeSectionIcon(Res.drawable.ui_star) else ModuleIcon(
                                    extensions, contribution.iconOwner ?: contribution.moduleId, contribution.icon,
                                    "", Modifier.size(15.dp), NelkanoColors.primary,
                                )
                            },
                            empty = {
                                HomeEmptyCard(
                                    sectionEmptyHeight,
                                    emptyIconSize,
                                    if (favorites) Res.drawable.ui_star else Res.drawable.ui_collection,
                                    config["emptyLabel"]!!.jsonPrimitive.content,
                                    if (favorites) "Marca tus juegos favoritos desde su ficha." else "Añade juegos a esta colección desde Biblioteca.",
                                    Modifier.gamepadFocus(onLibrary).clickable(onClick = onLibrary),
                                )
                            },
                        )
                    } else ChromeButton(contribution.label, { onAction(button) },
                        Modifier.fillMaxWidth())
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The games and saves counts are clickable only through their callbacks. With
                    // onGallery null, the saves tile gets no click or focus handling.
                    HomeStat(library.games.size, "Juegos", Modifier.weight(1f), onLibrary)
                    HomeStat(saves.size, "Guardados", Modifier.weight(1f), onGallery)
                    // Counts distinct system ids among the library games, and has no click action.
                    HomeStat(library.games.map { it.systemId }.distinct().size, "Sistemas", Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun Carousel(
    title: String,
    games: List<GameDescriptor>,
    onGame: (GameDescriptor) -> Unit,
    artworkWidth: Dp,
    artworkIndices: Map<GameId, Int>,
    icon: @Composable () -> Unit,
    empty: @Composable () -> Unit,
) {
    // Header row with the optional icon and the title. An icon lambda that emits nothing, as in
    // the recent carousel, leaves only the title.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            LocalizedText(
                title,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                lineHeight = 18.sp,
            )
        }
        // An empty list shows the caller's empty card instead of the row.
        if (games.isEmpty()) empty()
        else GamepadHorizontalRows(true) {
            // The lazy row swaps horizontal swipes from page navigation for scrolling and groups
            // its tiles for focus.
            LazyRow(
                Modifier.excludeMainPageSwipe().focusGroup(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by id value, which LazyRow requires to be unique within the
                // list. rank is the index within this carousel and is used for the focus edges.
                itemsIndexed(games, key = { _, game -> game.id.value }) { rank, game ->
                    SwipeShowcaseCard(
                        game = game,
                        rank = rank,
                        total = games.size,
                        width = artworkWidth,
                        indices = artworkIndices,
                        onClick = { onGame(game) },
                    )
                }
            }
        }
    }
}

/**
 * A 15dp icon tinted with the primary color, matching the size ModuleIcon gets in the extension
 * sections.
 */
@Composable
private fun HomeSectionIcon(icon: DrawableResource) {
    InterfaceIcon(icon, null, Modifier.size(15.dp), NelkanoColors.primary)
}

@Composable
private fun HomeEmptyCard(
    height: Dp,
    iconSize: Dp,
    icon: DrawableResource,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    val background = NelkanoColors.background
    // Con el fondo por defecto la tarjeta usa colores fijos; con otros fondos se mezclan.
    val defaultBackground = background == Color(0xFF121119)
    // A background brighter than the text counts as light. The primary color is then mixed in at
    // 0.13 instead of 0.14.
    val lightSurface = background.luminance() > NelkanoColors.text.luminance()
    val container = if (defaultBackground) Color(0xFF1B1924)
    else mixSurface(background, NelkanoColors.primary, if (lightSurface) 0.13f else 0.14f)
    // The default background uses the theme border as is. Other backgrounds blend surface and
    // border at 0.73, the same mix HomeStat uses.
    val border = if (defaultBackground) NelkanoColors.border
    else mixSurface(NelkanoColors.surface, NelkanoColors.border, 0.73f)
    Surface(
        Modifier.fillMaxWidth().heightIn(min = height).then(modifier),
        shape = SkinShape(12.dp),
        color = container,
        border = BorderStroke(1.dp, border),
    ) {
        Column(
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InterfaceIcon(icon, null, Modifier.size(iconSize), NelkanoColors.primary)
            LocalizedText(
                title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            LocalizedText(
                subtitle,
                color = NelkanoColors.muted,
                fontSize = 10.sp,
                letterSpacing = 0.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
            // The optional action gets 2dp more space above it, on top of the 4dp column spacing.
            if (action != null) {
                Spacer(Modifier.height(2.dp))
                action()
            }
        }
    }
}

@Composable
private fun HomeStat(number: Int, label: String, modifier: Modifier, onClick: (() -> Unit)? = null) {
    // Without onClick, the tile gets no focus or click handling at all.
    val interaction = if (onClick == null) Modifier
    else Modifier.gamepadFocus(onClick).clickable(onClick = onClick)
    Surface(
        modifier,
        shape = SkinShape(10.dp),
        color = NelkanoColors.surface,
        border = BorderStroke(1.dp, mixSurface(NelkanoColors.surface, NelkanoColors.border, 0.73f)),
    ) {
        Column(
            interaction.heightIn(min = 62.dp).padding(6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LocalizedText(
                number.toString(),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                lineHeight = 21.sp,
            )
            LocalizedText(
                label,
                color = NelkanoColors.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/** One tile of a home carousel; focus stops at the first and last of its [total] tiles. */
@Composable
private fun SwipeShowcaseCard(
    game: GameDescriptor,
    rank: Int,
    total: Int,
    width: Dp,
    indices: Map<GameId, Int>,
    onClick: () -> Unit,
) {
    // The system name falls back to the raw systemId when no display name is known. position falls
    // back to the carousel rank for a game missing from the indices map.
    GameTile(
        title = game.title,
        systemName = LocalGameSystemNames.current[game.systemId] ?: game.systemId,
        position = indices[game.id] ?: rank,
        onClick = onClick,
        modifier = Modifier.width(width).focusProperties {
            // Cancel stops focus from moving past the first tile to the left and past the last
            // tile to the right. With a single tile, both directions are blocked.
            if (rank == 0) left = FocusRequester.Cancel
            if (rank == total - 1) right = FocusRequester.Cancel
        },
        measureSquare = true,
        artwork = game.artwork,
        playMillis = game.playMillis,
    )
}
