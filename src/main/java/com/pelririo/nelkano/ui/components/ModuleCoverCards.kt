/*
 * Lays out JSON row objects as a two-column grid of 4:3 artwork cards. Each card's first action is
 * its main tap and gamepad action, and any further actions go into an overflow dropdown. Rows are
 * split into pairs, one Row per pair, and each card finds its image through LocalSavedArtwork
 * using the key built from the row's "thumbnail" object. The enabled callback decides which
 * actions can be used, and onAction receives the chosen action object. Each card keeps its own
 * menu-open state under the row's "id".
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_delete
import com.pelririo.nelkano.ui.resources.ui_more
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Every row needs a "thumbnail" object and a non-empty "actions" array of objects that each have a
 * "label" primitive. getValue throws when a key is missing, and first() throws when the array is
 * empty.
 */
@Composable
internal fun ModuleCoverCards(
    rows: List<JsonObject>,
    enabled: (JsonObject) -> Boolean,
    onAction: (JsonObject) -> Unit,
) {
    // Pairs rows for the two columns, so 5 rows become groups of 2, 2 and 1.
    rows.chunked(2).forEach { pair ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            pair.forEach { row ->
                key(row["id"]) {
                    // The lookup is read during composition, so the artwork can be absent for a
                    // given key. That result goes straight to GameArtwork.
                    val screen = LocalSavedArtwork.current[
                        artworkKey(row.getValue("thumbnail").jsonObject)
                    ]
                    val actions = row.getValue("actions").jsonArray.map { it.jsonObject }
                    val first = actions.first()
                    val others = actions.drop(1)
                    // A card counts as selected only when "selected" is the JSON boolean true. A
                    // missing key or false leaves it unselected.
                    val selected = row["selected"] == JsonPrimitive(true)
                    val active = enabled(first)
                    // The localized label is used only as the card's accessibility description.
                    // Menu item labels are passed through unchanged.
                    val label = localized(first.getValue("label").jsonPrimitive.content)
                    // This one lambda serves both gamepad activation and the click, so the two
                    // inputs always trigger the same action.
                    val primaryAction = { onAction(first) }
                    var menuOpen by remember { mutableStateOf(false) }
                    val borderColor =
                        if (selected) NelkanoColors.primary else NelkanoColors.border
                    // Equal weights split the row width evenly between the two cards.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = SkinShape(10.dp),
                        color = NelkanoColors.surface,
                        border = BorderStroke(1.dp, borderColor),
                    ) {
                        // The 4:3 ratio sets height from width, so a 200dp-wide card is 150dp
                        // tall.
                        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f)) {
                            // matchParentSize makes the whole card the hit and focus area. The
                            // overflow button, added later in the same Box, is drawn on top of it.
                            Box(
                                Modifier
                                    .matchParentSize()
                                    .gamepadFocus(
                                        enabled = active,
                                        onActivate = primaryAction,
                                    )
                                    .clickable(
                                        enabled = active,
                                        role = Role.Button,
                                        onClick = primaryAction,
                                    )
                                    .semantics {
                                        contentDescription = label
                                        this.selected = selected
                                    },
                            ) {
                                GameArtwork(
                                    0,
                                    Modifier
                                        .fillMaxSize()
                                        .background(NelkanoColors.background),
                                    screen,
                                    ContentScale.Fit,
                                    false,
                                )
                            }
                            // The overflow button appears only when a row has more than one
                            // action.
                            if (others.isNotEmpty()) {
                                Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                                    // The button is enabled if at least one secondary action is
                                    // enabled. It only opens the menu, and each item checks its
                                    // own action again.
                                    ChromeIconButton(
                                        label = "Opciones de la captura",
                                        icon = Res.drawable.ui_more,
                                        onClick = { menuOpen = true },
                                        enabled = others.any(enabled),
                                        modifier = Modifier.size(24.dp),
                                    )
                                    // The menu is inside the corner Box, so it opens from the
                                    // overflow button.
                                    GamepadDropdownMenu(
                                        expanded = menuOpen,
                                        onDismissRequest = { menuOpen = false },
                                        width = 158.dp,
                                    ) {
                                        // Each item closes the menu before running its action, so
                                        // the menu is already dismissed when onAction runs.
                                        others.forEach { action ->
                                            val otherLabel =
                                                action.getValue("label").jsonPrimitive.content
                                            BrowserFilterMenuItem(
                                                label = otherLabel,
                                                icon = Res.drawable.ui_delete,
                                                enabled = enabled(action),
                                                onClick = {
                                                    menuOpen = false
                                                    onAction(action)
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When the last pair holds one card, a weighted spacer fills the empty column so that
            // card keeps half the width.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
