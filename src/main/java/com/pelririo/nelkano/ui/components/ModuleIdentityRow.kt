/*
 * Renders one module-supplied JSON row as a Compose block: an optional avatar, a label with a
 * subtitle (or caller-supplied avatarActions content instead), an overflow menu, and a set of
 * action buttons. The avatar shows an inline Base64 "image" first, then a bitmap fetched through
 * extensions.remoteImage from "url", and otherwise the "initial" text on the avatar colour. Every
 * button and menu item goes through the local activate function. It checks interactionsEnabled and
 * isActionEnabled, then routes to onConfirm when the action's "confirm" flag is true, or to
 * onAction otherwise.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelririo.nelkano.sdk.EmptyExtensionUi
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_more
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.SkinShape

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The row must hold a "label" primitive, and so must every action object, because both are read
 * with !!.
 */
@Composable
fun ModuleIdentityRow(
    row: JsonObject,
    onConfirm: (JsonObject) -> Unit,
    onAction: (JsonObject) -> Unit,
    moduleId: ModuleId? = null,
    extensions: ExtensionUi = EmptyExtensionUi,
    isActionEnabled: (JsonObject) -> Boolean = { true },
    interactionsEnabled: Boolean = true,
    menuKey: Any? = null,
    avatarActions: (@Composable () -> Unit)? = null,
) {
    val avatar = row["avatar"] as? JsonObject
    // Keyed on the avatar object, so decoding runs again only when that object changes. Any
    // exception, such as invalid Base64 or an undecodable image, yields null, and the remote image
    // or initial is used instead.
    val decodedImageBitmap = remember(avatar) {
        avatar ?: return@remember null
        try {
            // Inline images longer than 65536 characters are ignored.
            avatar["image"]?.jsonPrimitive?.content
                ?.takeIf { it.length <= 65536 }
                ?.let { decodeModuleImage(Base64.decode(it)) }
        } catch (_: Exception) {
            null
        }
    }
    val avatarUrl = avatar?.get("url")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    // Restarts whenever avatarUrl, row or moduleId changes. No fetch is attempted without both a
    // non-blank URL and a moduleId.
    val remoteImageBitmap by produceState<androidx.compose.ui.graphics.ImageBitmap?>(initialValue = null, avatarUrl, row, moduleId) {
        // Clearing first stops a bitmap loaded for the previous row from staying visible while the
        // new one loads, or after it fails.
        value = null
        val url = avatarUrl ?: return@produceState
        val owner = moduleId ?: return@produceState
        value = try {
            extensions.remoteImage(owner, url)?.let(::decodeModuleImage)
        } catch (_: Exception) {
            null
        }
    }
    // An inline image wins over a remote one when the avatar carries both.
    val imageBitmap = decodedImageBitmap ?: remoteImageBitmap
    val defaultAvatarColor = NelkanoColors.primary
    val avatarColor = remember(avatar, defaultAvatarColor) {
        try {
            // Falls back to "#a414ff" when the avatar or its "color" is missing. When parsing
            // throws, the theme primary is used instead.
            val hex = avatar?.get("color")?.jsonPrimitive?.content ?: "#a414ff"
            // ORing with 0xFF000000 forces full opacity. For example, "#336699" becomes
            // 0xFF336699, and an eight-digit "80336699" also ends up 0xFF336699, so any alpha
            // given is overridden.
            Color(0xFF000000 or hex.removePrefix("#").toLong(16))
        } catch (_: Exception) { defaultAvatarColor }
    }
    // Only the exact string "compact" switches to the compact layout.
    val compactPresentation = row["presentation"]?.jsonPrimitive?.content == "compact"
    val actions = row["actions"]?.jsonArray ?: emptyList()
    // The two filters are complementary, so each action lands in exactly one list. An action with
    // no "placement", or any value other than "overflow", becomes a button.
    val menuActions = actions.filter { it.jsonObject["placement"]?.jsonPrimitive?.content == "overflow" }
    val buttonActions = actions.filterNot { it.jsonObject["placement"]?.jsonPrimitive?.content == "overflow" }
    val label = row["label"]!!.jsonPrimitive.content
    // Keyed on row and menuKey, so a new row or key starts with the menu closed.
    var menuExpanded by remember(row, menuKey) { mutableStateOf(false) }
    // Closes an open menu as soon as interactions are disabled, so no item can be picked while the
    // row is inert.
    LaunchedEffect(interactionsEnabled) { if (!interactionsEnabled) menuExpanded = false }
    // The parameter is the action object, shadowing the outer row. The checks are repeated here
    // even though buttons also get an enabled flag, so a click that arrives anyway is dropped.
    fun activate(row: JsonObject) {
        if (interactionsEnabled && isActionEnabled(row)) {
            if (row["confirm"]?.jsonPrimitive?.booleanOrNull == true) onConfirm(row) else onAction(row)
        }
    }

    @Composable
    fun ModuleActionButton(action: JsonElement, modifier: Modifier) {
        val actionRow = action.jsonObject
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ChromeButton(
                label = actionRow["label"]!!.jsonPrimitive.content,
                onClick = { activate(actionRow) },
                modifier = Modifier.fillMaxWidth(),
                enabled = interactionsEnabled && isActionEnabled(actionRow),
                selected = actionRow["primary"]?.jsonPrimitive?.booleanOrNull == true,
                wrapLabel = true,
            )
            actionRow["description"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }?.let {
                LocalizedText(it, color = NelkanoColors.muted, fontSize = 12.sp)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // Uses the row "id" when present and the label otherwise. mergeDescendants makes
                // the whole row one accessibility node.
                testTag = "module-row:" + (row["id"]?.jsonPrimitive?.content ?: label)
            }
            .then(
                when {
                    // Rows that carry avatarActions, or plain non-compact rows without an avatar,
                    // get only vertical padding. Every other row is drawn as a bordered surface
                    // card. In that card, background and border come before padding, so the 12dp
                    // lies inside the outline.
                    avatarActions != null -> Modifier
                        .padding(vertical = 4.dp)
                    avatar == null && !compactPresentation -> Modifier.padding(vertical = 4.dp)
                    else -> Modifier
                        .background(NelkanoColors.surface, SkinShape(8.dp))
                        .border(1.dp, NelkanoColors.border, SkinShape(8.dp))
                        .padding(12.dp)
                },
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compactPresentation) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (avatar != null) {
                // Compact presentation or avatarActions shrink the avatar from 52dp to 40dp.
                // avatarActions also swap the circle for an 11dp skin shape.
                val compactAvatar = compactPresentation || avatarActions != null
                val avatarSize = if (compactAvatar) 40.dp else 52.dp
                Box(
                    modifier = Modifier
                        .size(avatarSize)
                        .clip(if (avatarActions != null) SkinShape(11.dp) else CircleShape)
                        .background(avatarColor),
                    contentAlignment = Alignment.Center,
                ) {
                    if (imageBitmap != null) {
                        Image(
                            bitmap = imageBitmap,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Shows "?" when the avatar has no "initial".
                        LocalizedText(
                            avatar["initial"]?.jsonPrimitive?.content ?: "?",
                            color = Color.White,
                            fontSize = if (compactAvatar) 18.sp else 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // The weight takes all remaining width, keeping the avatar at the start and the menu
            // button at the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                if (avatarActions != null) {
                    avatarActions()
                } else {
                    LocalizedText(
                        label,
                        fontSize = if (avatar == null && !compactPresentation) 14.sp else 16.sp,
                        fontWeight = if (avatar == null && !compactPresentation && actions.isEmpty()) FontWeight.Normal else FontWeight.Bold,
                    )
                    row["subtitle"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }?.let {
                        LocalizedText(it, color = NelkanoColors.muted, fontSize = 13.sp)
                    }
                }
            }
            if (menuActions.isNotEmpty()) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The 48dp button's content description includes the row label, so screen
                    // readers can tell apart the menus of different rows.
                    ChromeButton(
                        label = "\u22ee",
                        icon = Res.drawable.ui_more,
                        onClick = { menuExpanded = true },
                        modifier = Modifier.size(48.dp).semantics { contentDescription = "Más opciones de $label" },
                        enabled = interactionsEnabled,
                    )
                    // Picking an item closes the menu before the action runs, even when activate
                    // then ignores it.
                    GamepadDropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        menuActions.forEach { entry ->
                            val action = entry.jsonObject
                            GamepadDropdownMenuItem(
                                text = { LocalizedText(action["label"]!!.jsonPrimitive.content) },
                                onClick = { menuExpanded = false; activate(action) },
                                enabled = interactionsEnabled && isActionEnabled(action),
                            )
                        }
                    }
                }
            }
        }
        // Exactly two button actions sit side by side with equal width. One, three or more are
        // stacked full-width.
        if (buttonActions.size == 2) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                buttonActions.forEach { action ->
                    ModuleActionButton(action, modifier = Modifier.weight(1f))
                }
            }
        } else if (buttonActions.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                buttonActions.forEach { action ->
                    ModuleActionButton(action, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
