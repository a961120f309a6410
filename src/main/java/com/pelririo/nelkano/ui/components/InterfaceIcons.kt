/*
 * Turns module and setting identifiers into bundled drawable resources and draws them tinted. Each
 * resolver is a plain string match: a module's icon string with its owner, a setting's owner and
 * id, or a setting's text badge, with null meaning no built-in symbol fits. Setting icons match
 * owner first and then id, so an id only counts under its own owner, and "autosave-player" and
 * "autosave" share one symbol. Badges map by exact text, and two different badges both resolve to
 * the modules symbol. InterfaceIcon renders whichever resource a caller picks.
 */
package com.pelririo.nelkano.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter

import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.ui_add
import com.pelririo.nelkano.ui.resources.ui_artwork
import com.pelririo.nelkano.ui.resources.ui_audio
import com.pelririo.nelkano.ui.resources.ui_autosave
import com.pelririo.nelkano.ui.resources.ui_bios
import com.pelririo.nelkano.ui.resources.ui_bluetooth
import com.pelririo.nelkano.ui.resources.ui_chat
import com.pelririo.nelkano.ui.resources.ui_collection
import com.pelririo.nelkano.ui.resources.ui_delete
import com.pelririo.nelkano.ui.resources.ui_editor
import com.pelririo.nelkano.ui.resources.ui_export
import com.pelririo.nelkano.ui.resources.ui_friends
import com.pelririo.nelkano.ui.resources.ui_gamepad
import com.pelririo.nelkano.ui.resources.ui_import
import com.pelririo.nelkano.ui.resources.ui_logout
import com.pelririo.nelkano.ui.resources.ui_modules
import com.pelririo.nelkano.ui.resources.ui_notes
import com.pelririo.nelkano.ui.resources.ui_profile
import com.pelririo.nelkano.ui.resources.ui_rename
import com.pelririo.nelkano.ui.resources.ui_report
import com.pelririo.nelkano.ui.resources.ui_reset
import com.pelririo.nelkano.ui.resources.ui_save
import com.pelririo.nelkano.ui.resources.ui_screens
import com.pelririo.nelkano.ui.resources.ui_settings
import com.pelririo.nelkano.ui.resources.ui_star
import com.pelririo.nelkano.ui.resources.ui_star_filled
import com.pelririo.nelkano.ui.resources.ui_streaming
import com.pelririo.nelkano.ui.resources.ui_theme
import com.pelririo.nelkano.ui.theme.NelkanoColors

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** Draws an interface symbol tinted with the given color. */
@Composable
fun InterfaceIcon(
    resource: DrawableResource,
    label: String?,
    modifier: Modifier,
    tint: Color = NelkanoColors.text,
) {
    // The tint filter uses Compose's default SrcIn blend, so the drawable's own colors are
    // replaced by the tint and only its alpha shape remains; a null label leaves the image without
    // an accessibility description.
    Image(
        painter = painterResource(resource),
        contentDescription = label,
        modifier = modifier,
        colorFilter = ColorFilter.tint(tint),
    )
}

/** Resolves Nelkano's built-in symbols and decoration symbols used by official modules. */
fun interfaceModuleIcon(
    owner: String,
    icon: String?,
): DrawableResource? =
    if (icon?.startsWith("standard:") == true) {
        // This branch runs before any owner check, so a "standard:" icon from any owner resolves
        // here and is never null: a name not listed, such as "standard:unknown", falls back to the
        // generic modules symbol rather than reaching the asset-path branches below.
        when (icon) {
            "standard:edit" -> Res.drawable.ui_rename
            "standard:save" -> Res.drawable.ui_save
            "standard:add" -> Res.drawable.ui_add
            "standard:profile" -> Res.drawable.ui_profile
            "standard:gamepad" -> Res.drawable.ui_gamepad
            "standard:screens" -> Res.drawable.ui_screens
            "standard:settings" -> Res.drawable.ui_settings
            "standard:reset" -> Res.drawable.ui_reset
            "standard:delete" -> Res.drawable.ui_delete
            "standard:favorite-outline" -> Res.drawable.ui_star
            "standard:favorite-filled" -> Res.drawable.ui_star_filled
            "standard:import" -> Res.drawable.ui_import
            "standard:export" -> Res.drawable.ui_export
            "standard:chat" -> Res.drawable.ui_chat
            else -> Res.drawable.ui_modules
        }
    } else if (owner == "nelkano.friends" && icon == "assets/friends.png") {
        // Asset-path icons match only when owner and path are both exact; the same path under
        // another owner falls through to the later branches and ends as null.
        Res.drawable.ui_friends
    } else if (owner == "nelkano.notes" && icon == "assets/notes.png") {
        // Same exact owner-and-path rule as the friends branch above.
        Res.drawable.ui_notes
    } else if (owner in setOf("nelkano.multiplayer", "nelkano.pokemon-online") &&
        icon == "assets/online.png"
    ) {
        // Both online-play owners share the friends symbol when their icon is "assets/online.png";
        // any other icon from them falls through and gets null.
        Res.drawable.ui_friends
    } else if (owner == "nelkano.basics") {
        // For this owner every unlisted path returns null here, and so does a null icon, because
        // the when compares only against fixed strings.
        when (icon) {
            "assets/artwork.png" -> Res.drawable.ui_artwork
            "assets/control.png" -> Res.drawable.ui_gamepad
            "assets/collection.png" -> Res.drawable.ui_collection
            else -> null
        }
    } else {
        // Any other owner and icon pair, including a null icon, has no built-in symbol.
        null
    }

/** Resolves the icon of a setting from its owning module and id. */
fun interfaceSettingIcon(
    owner: String,
    id: String,
): DrawableResource? =
    when (owner) {
        "nelkano.appearance" ->
            when (id) {
                "appearance" -> Res.drawable.ui_theme
                else -> null
            }
        "nelkano.error-reports" ->
            when (id) {
                "error-report" -> Res.drawable.ui_report
                else -> null
            }
        "nelkano.control-editor" ->
            when (id) {
                "editor" -> Res.drawable.ui_editor
                else -> null
            }
        "nelkano.friends" ->
            when (id) {
                "account" -> Res.drawable.ui_profile
                "logout" -> Res.drawable.ui_logout
                else -> null
            }
        "nelkano.basics" ->
            when (id) {
                "autosave-player", "autosave" -> Res.drawable.ui_autosave
                "streaming-player" -> Res.drawable.ui_streaming
                "gamepad" -> Res.drawable.ui_gamepad
                "second-screen" -> Res.drawable.ui_screens
                else -> null
            }
        else -> null
    }

/** Maps a setting's text badge to an icon, or null when it has none. */
fun interfaceSettingBadge(badge: String): DrawableResource? =
    when (badge) {
        "▱" -> Res.drawable.ui_modules
        "♫" -> Res.drawable.ui_audio
        "BT" -> Res.drawable.ui_bluetooth
        "▤" -> Res.drawable.ui_bios
        "▦" -> Res.drawable.ui_modules
        else -> null
    }
