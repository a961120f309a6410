/*
 * Builds a game's detail screen and its rename dialog from a GameDescriptor, its saved games and
 * the extension UI. Extension buttons are fetched per UiSlot with a game-scoped UiContext, using a
 * system-scoped copy for the settings slots, and a launch action flagged primaryLaunch is lifted
 * into the footer while the other launch actions become settings rows. Saves are sorted by slot
 * number and laid out one or two per row depending on width. While a rename coroutine runs, the
 * dialog cannot be closed. The top-level helpers format play time and run a validated rename
 * against MutableState holders.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.runtime.MutableState
import com.pelririo.nelkano.domain.validatedGameTitle
import java.util.concurrent.CancellationException
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.domain.AUTO_SAVE_SLOT
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.ui.LocalGameSystemNames
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_play
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Validates the edited title, passes it to onRename and closes the rename state on success;
 * callers must set savingTitle to true beforehand, since this only clears it.
 */
internal suspend fun renameGame(
    onRename: suspend (String) -> Unit,
    editedTitle: MutableState<String>,
    renaming: MutableState<Boolean>,
    renameError: MutableState<String?>,
    savingTitle: MutableState<Boolean>,
) {
    try {
        onRename(validatedGameTitle(editedTitle.value))
        renaming.value = false
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops; only other failures
        // become a visible error.
        throw error
    } catch (error: Exception) {
        // A failure with no message falls back to a fixed Spanish text, so the error state is
        // never left null after a failure.
        renameError.value = error.message ?: "No se pudo cambiar el nombre."
    } finally {
        // Runs on success, failure and cancellation alike, so the saving flag never stays stuck
        // on.
        savingTitle.value = false
    }
}

/**
 * Formats a play time in milliseconds as the largest fitting unit: 500 ms gives "1 s", 90 000 ms
 * gives 90 s, which is 1 minute, so "1 min", and 3 720 000 ms gives 62 minutes, so "1 h 2 min".
 */
fun playedDuration(millis: Long): String {
    // Integer division drops partial seconds, and the floor of 1 means zero or negative input
    // still reads "1 s" rather than "0 s".
    val seconds = (millis / 1000).coerceAtLeast(1)
    val minutes = seconds / 60
    return when {
        minutes >= 60 -> "${minutes / 60} h ${minutes % 60} min"
        minutes > 0 -> "$minutes min"
        else -> "$seconds s"
    }
}

/**
 * The default onRename throws, so the rename dialog shows that message as its error unless the
 * caller supplies a real rename.
 */
@Composable
fun GameLandingScreen(
    game: GameDescriptor,
    saves: List<SavedGame>,
    onClose: () -> Unit,
    onPlay: () -> Unit,
    onOpenSave: (SavedGame) -> Unit,
    extensions: ExtensionUi,
    onAction: (ExtensionButton) -> Unit,
    engineChoices: List<CoreDescriptor> = emptyList(),
    selectedEngine: String? = null,
    onSelectEngine: (String?) -> Unit = {},
    onRename: suspend (String) -> Unit = { throw IllegalStateException("No se puede cambiar el nombre de este juego.") },
    artworkIndex: Int = 0,
) {
    // Read so the screen recomposes whenever the extension set changes.
    LocalExtensionRevision.current
    // The same game id and system id are sent to extensions under two surfaces: "game" for header,
    // artwork and launch slots, "system" for the settings slots further down.
    val context = UiContext(gameId = game.id.value, systemId = game.systemId, surface = "game")
    val systemContext = context.copy(surface = "system")
    val launchActions = extensions.buttons(UiSlot.GAME_LAUNCH_ACTION, context)
    // Only a payload whose primaryLaunch entry reads as boolean true qualifies; a missing entry
    // yields null and is skipped, and only the first match wins.
    val primaryAction = launchActions.firstOrNull {
        it.contribution.payload["primaryLaunch"]?.jsonPrimitive?.booleanOrNull == true
    }
    // When extensions provide modular player actions there is no "Continuar" shortcut; otherwise
    // the auto-save slot is preferred, then the lowest slot, and an empty list gives null.
    val autosave = if (extensions.modularPlayerActions()) {
        null
    } else {
        saves.firstOrNull { it.slot == AUTO_SAVE_SLOT } ?: saves.minByOrNull { it.slot }
    }
    val scope = rememberCoroutineScope()
    // One identity token per game, shared by the header, body and footer sections; a new game id
    // makes a new token.
    val gamepadGroup = remember(game.id) { Any() }
    // renaming and name survive configuration changes for the same game id, while saving and error
    // below use plain remember and reset when the screen is recreated.
    var renaming by rememberSaveable(game.id.value) { mutableStateOf(false) }
    var name by rememberSaveable(game.id.value) { mutableStateOf(game.title) }
    var saving by remember(game.id) { mutableStateOf(false) }
    var error by remember(game.id) { mutableStateOf<String?>(null) }

    ExtensionInlineSurface("game") {
        BoxWithConstraints(
            Modifier.fillMaxSize().background(NelkanoColors.background),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The hero height is the content width over 2.1, clamped to 70–238dp and then capped
            // at 44% of the available height. Example: 400×800dp gives min(374, 794)/2.1 ≈ 178dp,
            // under the 352dp cap; a 200dp-tall window caps it at 88dp. The 1dp floor keeps the
            // cap positive when maxHeight is 0.
            val heroHeight = ((minOf(maxWidth - 26.dp, 794.dp) / 2.1f).coerceIn(70.dp, 238.dp))
                .coerceAtMost((maxHeight * 0.44f).coerceAtLeast(1.dp))
            // Caps the launch footer at 30% of the height so the body always keeps most of the
            // screen.
            val actionMaxHeight = maxHeight * 0.30f
            // At 690dp and wider, saves are shown two per row.
            val wideSaves = maxWidth >= 690.dp
            Column(
                Modifier.widthIn(max = 820.dp).fillMaxSize().semantics { testTag = "game-landing-card" },
            ) {
                GamepadSection(gamepadGroup, GamepadSection.HEADER) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 59.dp).padding(
                            horizontal = 13.dp, vertical = 8.dp,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GamepadTextButton(
                            onClose,
                            Modifier.size(29.dp).semantics {
                                contentDescription = "Volver"
                            },
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            LocalizedText("←")
                        }
                        LocalizedText(
                            game.title,
                            Modifier.weight(1f).semantics { heading() },
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.sp,
                            lineHeight = 22.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                GamepadSection(gamepadGroup, GamepadSection.BODY) {
                    Column(
                        Modifier.weight(1f).fillMaxWidth().semantics { testTag = "game-landing-body" }
                            .gamepadVerticalScroll(rememberScrollState())
                            .padding(start = 13.dp, end = 13.dp, bottom = 13.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Box(
                            Modifier.fillMaxWidth().height(heroHeight).clip(SkinShape(10.dp))
                                .semantics { testTag = "game-artwork-header" },
                        ) {
                            GameArtwork(artworkIndex, Modifier.fillMaxSize(), game.artwork)
                            Row(
                                Modifier.align(Alignment.BottomEnd).padding(7.dp)
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Module header actions come first, then header and artwork slot
                                // buttons in that order; the row scrolls sideways so any number of
                                // icons fits inside the artwork.
                                GlobalModuleHeaderActions(extensions, onAction, context, false)
                                (
                                    extensions.buttons(UiSlot.GAME_HEADER_ACTION, context) +
                                        extensions.buttons(UiSlot.GAME_ARTWORK_ACTION, context)
                                    ).forEach { action ->
                                    val contribution = action.contribution
                                    ChromeIconButton(
                                        onClick = { onAction(action) },
                                        label = contribution.label,
                                        modifier = Modifier.size(27.dp).semantics {
                                            contentDescription = contribution.label
                                        },
                                        enabled = contribution.enabled,
                                    ) {
                                        // The icon is looked up under iconOwner when set,
                                        // otherwise under the contributing module, and a checked
                                        // contribution is tinted with the primary colour.
                                        ModuleIcon(
                                            ui = extensions,
                                            moduleId = contribution.iconOwner ?: contribution.moduleId,
                                            icon = contribution.icon,
                                            contentDescription = contribution.label,
                                            modifier = Modifier.size(15.dp),
                                            tint = if (contribution.checked) NelkanoColors.primary else NelkanoColors.text,
                                        )
                                    }
                                }
                            }
                        }
                        // Shows the localized system name when one is known, else the raw system
                        // id.
                        LocalizedText(
                            LocalGameSystemNames.current[game.systemId] ?: game.systemId,
                            color = NelkanoColors.muted,
                            fontSize = 11.sp,
                            letterSpacing = 0.sp,
                            lineHeight = 16.sp,
                        )
                        // The play-time line appears once the game has been played or timed; a
                        // last-played time without any play millis shows the "no duration
                        // recorded" text.
                        if (game.lastPlayedAt > 0 || game.playMillis > 0) {
                            val duration = if (game.playMillis > 0) playedDuration(game.playMillis) else localized("Sin duración registrada")
                            LocalizedText(
                                "${localized("Tiempo jugado")} · $duration",
                                color = NelkanoColors.muted,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                            )
                        }
                        // Resets the field to the current title and clears any old error before
                        // opening, so the dialog never shows a stale draft or message.
                        ChromeButton("Cambiar nombre", {
                            name = game.title
                            error = null
                            renaming = true
                        }, Modifier.height(26.dp))
                        NativeEngineChoice(engineChoices, selectedEngine, onSelectEngine)
                        LocalizedText(
                            "Guardados",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.sp,
                            lineHeight = 18.sp,
                        )
                        // An empty list shows the placeholder card; the loop below then draws
                        // nothing.
                        if (saves.isEmpty()) GameLandingEmptySaves()
                        // Saves are sorted by slot and chunked by row width; with three saves on a
                        // wide screen the rows are [first, second] and [third].
                        saves.sortedBy { it.slot }.chunked(if (wideSaves) 2 else 1).forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                row.forEach { entry ->
                                    GameLandingSave(
                                        game = entry,
                                        onOpen = { onOpenSave(entry) },
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                                // A lone save in a wide row gets an equal-weight spacer beside it
                                // so it keeps half the width instead of stretching.
                                if (wideSaves && row.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                        LocalizedText(
                            "Configuración y datos",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.sp,
                            lineHeight = 18.sp,
                        )
                        // System actions and settings sections use the "system" context, so
                        // extensions see them as system-level rather than game-level entries.
                        ExtensionButtons(
                            UiSlot.SYSTEM_ACTION,
                            systemContext,
                            extensions,
                            onAction,
                        )
                        ExtensionButtons(
                            UiSlot.SYSTEM_SETTINGS_SECTION,
                            systemContext,
                            extensions,
                            onAction,
                        )
                        // Every launch action except the one promoted to the footer becomes a
                        // settings row; the check is by identity, so the footer's exact instance
                        // is the only one left out.
                        launchActions.filter { it !== primaryAction }.forEach { action ->
                            val contribution = action.contribution
                            val label = contribution.label
                            val description = contribution.description.orEmpty()
                            SettingsRow(
                                title = label,
                                subtitle = description,
                                onClick = { onAction(action) },
                                enabled = contribution.enabled,
                                iconContent = {
                                    ModuleIcon(
                                        ui = extensions,
                                        moduleId = contribution.iconOwner ?: contribution.moduleId,
                                        icon = contribution.icon,
                                        contentDescription = contribution.label,
                                        modifier = Modifier.size(14.dp),
                                        tint = NelkanoColors.primary,
                                    )
                                },
                            )
                        }
                    }
                }
                // Separates the scrollable body from the launch footer.
                HorizontalDivider(color = NelkanoColors.border)
                GamepadSection(gamepadGroup, GamepadSection.FOOTER) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(max = actionMaxHeight)
                            .semantics { testTag = "game-landing-launch" }
                            // The launch area scrolls on its own instead of growing past its height limit.
                            .gamepadVerticalScroll(rememberScrollState())
                            .padding(horizontal = 13.dp, vertical = 9.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The footer shows at most one leading action: the primary launch action
                        // if any, otherwise "Continuar" for the chosen save, otherwise nothing.
                        if (primaryAction != null) {
                            val contribution = primaryAction.contribution
                            ChromeButton(
                                contribution.label,
                                { onAction(primaryAction) },
                                Modifier.weight(1f).height(30.dp),
                                enabled = contribution.enabled,
                                leadingIcon = Res.drawable.ui_play,
                            )
                        } else autosave?.let {
                            ChromeButton(
                                "Continuar",
                                { onOpenSave(it) },
                                Modifier.weight(1f).height(30.dp),
                                leadingIcon = Res.drawable.ui_play,
                            )
                        }
                        // "Jugar" is always present and becomes outlined when a leading action
                        // sits beside it, so only one filled play button shows at a time.
                        ChromeButton(
                            "Jugar",
                            onPlay,
                            Modifier.weight(1f).height(30.dp),
                            outlined = autosave != null || primaryAction != null,
                            leadingIcon = Res.drawable.ui_play,
                        )
                    }
                }
            }
        }
    }
    // The rename dialog is composed only while renaming is true and sits outside the landing
    // layout so it overlays the whole screen.
    if (renaming) {
        val label = localized("Nombre del juego")
        // Dismissing from outside, the frame's close button and Cancel are all ignored while a
        // rename is saving.
        PreviewAwareDialog(
            onDismissRequest = { if (!saving) renaming = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            NelkanoModalFrame(
                title = {},
                onClose = { if (!saving) renaming = false },
                closeEnabled = !saving,
                scrollBody = true,
            ) {
                LocalizedText(
                    "Nombre del juego",
                    color = NelkanoColors.muted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
                // The border switches to the error colour whenever error is non-null, and any
                // accepted edit clears it.
                BasicTextField(
                    value = name,
                    onValueChange = {
                        if (it.length <= 256) {
                            name = it
                            error = null
                        }
                    },
                    enabled = !saving,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        color = NelkanoColors.text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    cursorBrush = SolidColor(NelkanoColors.primary),
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = label
                    }.gamepadTextField(),
                    decorationBox = { inner ->
                        Surface(
                            Modifier.fillMaxWidth(),
                            shape = SkinShape(8.dp),
                            color = NelkanoColors.background,
                            border = BorderStroke(
                                1.dp,
                                if (error == null) NelkanoColors.border else MaterialTheme.colorScheme.error,
                            ),
                        ) {
                            Box(
                                Modifier.heightIn(min = 38.dp)
                                    .padding(horizontal = 9.dp, vertical = 5.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) { inner() }
                        }
                    },
                )
                // Shown only when error holds text; a failure without a message leaves it null and
                // shows nothing.
                error?.let { LocalizedText(it, color = MaterialTheme.colorScheme.error) }
                NelkanoModalActions {
                    // Disabled while saving so an in-flight rename can't be abandoned.
                    ChromeButton("Cancelar", { if (!saving) renaming = false }, Modifier.height(32.dp), enabled = !saving)
                    val saveLabel = if (saving) "Guardando…" else "Guardar"
                    // Save stays disabled while saving or while the name is blank, so a second tap
                    // can't start a second rename.
                    ChromeButton(
                        saveLabel,
                        {
                            // Set before launching so the button disables at once, before the
                            // coroutine starts.
                            saving = true
                            // Runs in the screen's coroutine scope, so leaving the screen cancels
                            // a pending rename.
                            scope.launch {
                                try {
                                    onRename(name)
                                    // The dialog closes only after onRename returns without
                                    // throwing.
                                    renaming = false
                                } catch (failure: Exception) {
                                    // Any failure keeps the dialog open with its message.
                                    error = failure.message
                                } finally {
                                    // Cleared in every outcome so the dialog can be closed or
                                    // retried.
                                    saving = false
                                }
                            }
                        },
                        Modifier.height(34.dp),
                        enabled = !saving && name.isNotBlank(),
                    )
                }
            }
        }
    }
}

/**
 * A bordered empty card that marks where saves would be listed.
 */
@Composable
private fun GameLandingEmptySaves() {
    Surface(
        Modifier.fillMaxWidth(),
        shape = SkinShape(10.dp),
        color = NelkanoColors.surface,
        border = BorderStroke(1.dp, NelkanoColors.border),
    ) {}
}

/**
 * A clickable save card: artwork or thumbnail on the left, slot label, subtitle and a "Cargar"
 * button on the right; both the card and the button call onOpen.
 */
@Composable
private fun GameLandingSave(
    game: SavedGame,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    // The auto-save slot reads "Autoguardado"; every other slot is "S" plus its number, e.g. "S3".
    val fixed = if (game.slot == AUTO_SAVE_SLOT) "Autoguardado" else "S${game.slot}"
    // Only an external binding adds its engine to the label.
    val binding = game.binding?.takeIf { it.external }
    // The engine id is cut after its last slash, so slot 3 bound to "a/b/core" reads "S3 · core";
    // without such a binding nothing is appended.
    val slot = fixed + binding?.let { " · ${it.engineId.substringAfterLast('/')}" }.orEmpty()
    // Age is rounded down to one unit: 59 s is "Ahora", 120 s is "2 min", 7 200 s is "2 h", 172
    // 800 s is "2 d"; a null age adds no subtitle part.
    val age = game.ageSeconds?.let {
        when {
            it < 60 -> localized("Ahora")
            it < 3600 -> "${it / 60} min"
            it < 86_400 -> "${it / 3600} h"
            else -> "${it / 86_400} d"
        }
    }
    val quickSave = localized("Guardado rápido")
    // Slot 0 adds the quick-save label, and the parts are joined with " · ", e.g. "Guardado rápido
    // · 2 min".
    val subtitle = listOfNotNull(
        if (game.slot == 0) quickSave else null,
        age,
    ).joinToString(" · ")
    Surface(
        modifier.heightIn(min = 72.dp),
        shape = SkinShape(10.dp),
        color = NelkanoColors.surface,
        border = BorderStroke(1.dp, NelkanoColors.border),
    ) {
        Row(
            Modifier.clickable(onClick = onOpen).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Prefers the save's own thumbnail and falls back to the game's artwork, cropped to a
            // 4:3 box at 31% of the width.
            GameArtwork(
                0,
                Modifier.fillMaxWidth(0.31f).aspectRatio(4f / 3f).clip(SkinShape(5.dp)),
                game.thumbnail ?: game.game.artwork,
                ContentScale.Crop,
                false,
            )
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                LocalizedText(
                    slot,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty subtitle, with no quick-save label and no age, is not drawn at all.
                if (subtitle.isNotEmpty()) {
                    LocalizedText(
                        subtitle,
                        color = NelkanoColors.muted,
                        fontSize = 10.sp,
                        letterSpacing = 0.sp,
                        lineHeight = 13.sp,
                    )
                }
                ChromeButton(
                    "Cargar",
                    onOpen,
                    Modifier.height(23.dp),
                    outlined = true,
                    leadingIcon = Res.drawable.ui_play,
                )
            }
        }
    }
}

/**
 * A modal dialog that takes the full platform width and delegates layout to NelkanoModalFrame at
 * up to 820dp, with onClose used for both outside dismissal and the frame's close button.
 */
@Composable
fun NelkanoModal(
    onClose: () -> Unit,
    title: (@Composable () -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    PreviewAwareDialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        NelkanoModalFrame(title, onClose, maxWidth = 820.dp, footer = footer, body = content)
    }
}
