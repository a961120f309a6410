/*
 * Declares a fixed catalogue of drawable handles as extension properties on Res.drawable, then
 * hands all of them to a map supplied by the caller through _collectCommonMainDrawable0Resources.
 * Each property lazily builds a DrawableResource that pairs an id of the form "drawable:<name>"
 * with exactly one file under the MD prefix. The only shared state is MD and the cached lazy
 * values, so properties can be read in any order: the first read constructs the object and later
 * reads return that same instance. Because the collector reads every property, calling it builds
 * the whole catalogue at once. The file-level opt-in covers every use of declarations that require
 * InternalResourceApi in this file, so no property needs its own annotation.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.pelririo.nelkano.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Path prefix used by every resource path below. Each property template appends
 * "drawable/<name>.<ext>" to it, so changing MD moves all 100 files at once. It must match where
 * the resource files are actually packaged, or every handle points at a missing path. As a private
 * const it is inlined as a compile-time string and cannot be reached from other files.
 */
private const val MD = "composeResources/com.pelririo.nelkano.ui.resources/"

/**
 * Traced with MD expanded, button_a gets the id "drawable:button_a" and the path
 * "composeResources/com.pelririo.nelkano.ui.resources/drawable/button_a.png". The set holds a
 * single ResourceItem with an empty qualifier set, so there is no alternative file to choose
 * between. The two -1 arguments are the same in every entry of this file. The lazy delegate uses
 * Kotlin's default synchronized mode, so threads racing on the first read still end up sharing one
 * instance.
 */
val Res.drawable.button_a: DrawableResource by lazy { DrawableResource("drawable:button_a", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_a.png", -1, -1),)) }

/**
 * Every entry repeats this shape, and only the name changes. That name must be spelled the same in
 * four places: the property name, the id suffix, the file name and the matching key in the
 * collector. Nothing in this file checks that they agree.
 */
val Res.drawable.button_b: DrawableResource by lazy { DrawableResource("drawable:button_b", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_b.png", -1, -1),)) }

val Res.drawable.button_down: DrawableResource by lazy { DrawableResource("drawable:button_down", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_down.png", -1, -1),)) }

/**
 * This entry is separate from emu_action_fullscreen and emu_runtime_fullscreen further down. Each
 * of the three has its own id and file, so each can be replaced without touching the others. The
 * collector keys them by their full names, so none overwrites another in the map.
 */
val Res.drawable.button_fullscreen: DrawableResource by lazy { DrawableResource("drawable:button_fullscreen", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_fullscreen.png", -1, -1),)) }

val Res.drawable.button_l: DrawableResource by lazy { DrawableResource("drawable:button_l", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_l.png", -1, -1),)) }

/**
 * button_l and button_left are separate entries whose names share a prefix. Lookups are by exact
 * id or exact map key, so "button_l" never matches "button_left", and the reverse holds too.
 */
val Res.drawable.button_left: DrawableResource by lazy { DrawableResource("drawable:button_left", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_left.png", -1, -1),)) }

val Res.drawable.button_r: DrawableResource by lazy { DrawableResource("drawable:button_r", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_r.png", -1, -1),)) }

val Res.drawable.button_right: DrawableResource by lazy { DrawableResource("drawable:button_right", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_right.png", -1, -1),)) }

val Res.drawable.button_select: DrawableResource by lazy { DrawableResource("drawable:button_select", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_select.png", -1, -1),)) }

val Res.drawable.button_start: DrawableResource by lazy { DrawableResource("drawable:button_start", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_start.png", -1, -1),)) }

val Res.drawable.button_up: DrawableResource by lazy { DrawableResource("drawable:button_up", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_up.png", -1, -1),)) }

val Res.drawable.button_x: DrawableResource by lazy { DrawableResource("drawable:button_x", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_x.png", -1, -1),)) }

val Res.drawable.button_y: DrawableResource by lazy { DrawableResource("drawable:button_y", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/button_y.png", -1, -1),)) }

/**
 * The emu_action_* group keeps the single .png file pattern. Ids stay unique because each one
 * embeds the full property name after the "drawable:" prefix.
 */
val Res.drawable.emu_action_auto: DrawableResource by lazy { DrawableResource("drawable:emu_action_auto", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_auto.png", -1, -1),)) }

val Res.drawable.emu_action_fullscreen: DrawableResource by lazy { DrawableResource("drawable:emu_action_fullscreen", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_fullscreen.png", -1, -1),)) }

val Res.drawable.emu_action_load: DrawableResource by lazy { DrawableResource("drawable:emu_action_load", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_load.png", -1, -1),)) }

val Res.drawable.emu_action_pause: DrawableResource by lazy { DrawableResource("drawable:emu_action_pause", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_pause.png", -1, -1),)) }

val Res.drawable.emu_action_record: DrawableResource by lazy { DrawableResource("drawable:emu_action_record", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_record.png", -1, -1),)) }

val Res.drawable.emu_action_replay: DrawableResource by lazy { DrawableResource("drawable:emu_action_replay", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_replay.png", -1, -1),)) }

val Res.drawable.emu_action_save: DrawableResource by lazy { DrawableResource("drawable:emu_action_save", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_save.png", -1, -1),)) }

val Res.drawable.emu_action_stretch: DrawableResource by lazy { DrawableResource("drawable:emu_action_stretch", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_action_stretch.png", -1, -1),)) }

/**
 * A name can have a digit right after the underscore, as in emu_button_1 and emu_button_2. The id
 * and path are still built by plain concatenation, giving "drawable:emu_button_1" and a path
 * ending in "drawable/emu_button_1.png".
 */
val Res.drawable.emu_button_1: DrawableResource by lazy { DrawableResource("drawable:emu_button_1", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_1.png", -1, -1),)) }

val Res.drawable.emu_button_2: DrawableResource by lazy { DrawableResource("drawable:emu_button_2", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_2.png", -1, -1),)) }

val Res.drawable.emu_button_c: DrawableResource by lazy { DrawableResource("drawable:emu_button_c", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_c.png", -1, -1),)) }

val Res.drawable.emu_button_circle: DrawableResource by lazy { DrawableResource("drawable:emu_button_circle", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_circle.png", -1, -1),)) }

val Res.drawable.emu_button_cross: DrawableResource by lazy { DrawableResource("drawable:emu_button_cross", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_cross.png", -1, -1),)) }

val Res.drawable.emu_button_l1: DrawableResource by lazy { DrawableResource("drawable:emu_button_l1", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_l1.png", -1, -1),)) }

val Res.drawable.emu_button_l2: DrawableResource by lazy { DrawableResource("drawable:emu_button_l2", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_l2.png", -1, -1),)) }

val Res.drawable.emu_button_option: DrawableResource by lazy { DrawableResource("drawable:emu_button_option", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_option.png", -1, -1),)) }

val Res.drawable.emu_button_pause: DrawableResource by lazy { DrawableResource("drawable:emu_button_pause", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_pause.png", -1, -1),)) }

val Res.drawable.emu_button_r1: DrawableResource by lazy { DrawableResource("drawable:emu_button_r1", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_r1.png", -1, -1),)) }

val Res.drawable.emu_button_r2: DrawableResource by lazy { DrawableResource("drawable:emu_button_r2", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_r2.png", -1, -1),)) }

val Res.drawable.emu_button_square: DrawableResource by lazy { DrawableResource("drawable:emu_button_square", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_square.png", -1, -1),)) }

val Res.drawable.emu_button_triangle: DrawableResource by lazy { DrawableResource("drawable:emu_button_triangle", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_triangle.png", -1, -1),)) }

val Res.drawable.emu_button_zl: DrawableResource by lazy { DrawableResource("drawable:emu_button_zl", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_zl.png", -1, -1),)) }

val Res.drawable.emu_button_zr: DrawableResource by lazy { DrawableResource("drawable:emu_button_zr", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_button_zr.png", -1, -1),)) }

/**
 * emu_joystick_background and emu_joystick_input are independent handles with no link between them
 * in this file. Code that draws one over the other has to reference both properties itself.
 */
val Res.drawable.emu_joystick_background: DrawableResource by lazy { DrawableResource("drawable:emu_joystick_background", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_joystick_background.png", -1, -1),)) }

val Res.drawable.emu_joystick_input: DrawableResource by lazy { DrawableResource("drawable:emu_joystick_input", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_joystick_input.png", -1, -1),)) }

/**
 * This is the first entry whose file ends in .xml rather than .png. The extension is written out
 * in the path string only, so the id and map key do not show the file type. Changing a file's
 * extension on disk means editing just this path, while the id and key stay the same.
 */
val Res.drawable.emu_runtime_button_frame: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_button_frame", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_button_frame.xml", -1, -1),)) }

/**
 * The emu_runtime_* entries mix formats: button_frame, keyboard and screens use .xml, and the rest
 * use .png. When adding a runtime entry, check the extension against the real file instead of
 * copying it from the line above.
 */
val Res.drawable.emu_runtime_fullscreen: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_fullscreen", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_fullscreen.png", -1, -1),)) }

val Res.drawable.emu_runtime_keyboard: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_keyboard", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_keyboard.xml", -1, -1),)) }

val Res.drawable.emu_runtime_load: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_load", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_load.png", -1, -1),)) }

val Res.drawable.emu_runtime_pause: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_pause", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_pause.png", -1, -1),)) }

val Res.drawable.emu_runtime_save: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_save", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_save.png", -1, -1),)) }

val Res.drawable.emu_runtime_screens: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_screens", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_screens.xml", -1, -1),)) }

val Res.drawable.emu_runtime_stretch: DrawableResource by lazy { DrawableResource("drawable:emu_runtime_stretch", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/emu_runtime_stretch.png", -1, -1),)) }

/**
 * The ic_* group starts here and mixes formats too: ic_add points at a .png and ic_delete at an
 * .xml. The handle type is the same DrawableResource either way.
 */
val Res.drawable.ic_add: DrawableResource by lazy { DrawableResource("drawable:ic_add", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_add.png", -1, -1),)) }

/**
 * ic_delete and ui_delete further down are separate resources with separate files. The collector
 * registers each under its own key.
 */
val Res.drawable.ic_delete: DrawableResource by lazy { DrawableResource("drawable:ic_delete", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_delete.xml", -1, -1),)) }

val Res.drawable.ic_favorite_filled: DrawableResource by lazy { DrawableResource("drawable:ic_favorite_filled", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_favorite_filled.xml", -1, -1),)) }

val Res.drawable.ic_favorite_outline: DrawableResource by lazy { DrawableResource("drawable:ic_favorite_outline", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_favorite_outline.xml", -1, -1),)) }

val Res.drawable.ic_load: DrawableResource by lazy { DrawableResource("drawable:ic_load", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_load.png", -1, -1),)) }

/**
 * ic_nav_home and ui_home are distinct handles with different ids and paths. Swapping one for the
 * other at a call site changes which file gets loaded, even though both names mention home.
 */
val Res.drawable.ic_nav_home: DrawableResource by lazy { DrawableResource("drawable:ic_nav_home", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_nav_home.png", -1, -1),)) }

val Res.drawable.ic_nav_library: DrawableResource by lazy { DrawableResource("drawable:ic_nav_library", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_nav_library.png", -1, -1),)) }

val Res.drawable.ic_nav_saves: DrawableResource by lazy { DrawableResource("drawable:ic_nav_saves", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_nav_saves.png", -1, -1),)) }

val Res.drawable.ic_nav_settings: DrawableResource by lazy { DrawableResource("drawable:ic_nav_settings", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_nav_settings.png", -1, -1),)) }

val Res.drawable.ic_pause: DrawableResource by lazy { DrawableResource("drawable:ic_pause", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_pause.png", -1, -1),)) }

val Res.drawable.ic_player_back: DrawableResource by lazy { DrawableResource("drawable:ic_player_back", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_player_back.png", -1, -1),)) }

val Res.drawable.ic_player_settings: DrawableResource by lazy { DrawableResource("drawable:ic_player_settings", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_player_settings.png", -1, -1),)) }

val Res.drawable.ic_reset: DrawableResource by lazy { DrawableResource("drawable:ic_reset", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_reset.png", -1, -1),)) }

val Res.drawable.ic_save: DrawableResource by lazy { DrawableResource("drawable:ic_save", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_save.png", -1, -1),)) }

val Res.drawable.ic_search: DrawableResource by lazy { DrawableResource("drawable:ic_search", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_search.png", -1, -1),)) }

/**
 * ic_sort_down and ic_sort_up are two independent entries. Nothing here ties them together, so
 * code that toggles between them must reference both properties.
 */
val Res.drawable.ic_sort_down: DrawableResource by lazy { DrawableResource("drawable:ic_sort_down", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_sort_down.xml", -1, -1),)) }

val Res.drawable.ic_sort_up: DrawableResource by lazy { DrawableResource("drawable:ic_sort_up", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_sort_up.xml", -1, -1),)) }

val Res.drawable.ic_time: DrawableResource by lazy { DrawableResource("drawable:ic_time", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_time.png", -1, -1),)) }

val Res.drawable.ic_view_columns: DrawableResource by lazy { DrawableResource("drawable:ic_view_columns", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_view_columns.xml", -1, -1),)) }

val Res.drawable.ic_view_list: DrawableResource by lazy { DrawableResource("drawable:ic_view_list", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ic_view_list.xml", -1, -1),)) }

/**
 * Every ui_* entry from here to the last declaration points at an .xml file. That is true of each
 * line as written, but the code does not enforce it.
 */
val Res.drawable.ui_add: DrawableResource by lazy { DrawableResource("drawable:ui_add", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_add.xml", -1, -1),)) }

val Res.drawable.ui_artwork: DrawableResource by lazy { DrawableResource("drawable:ui_artwork", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_artwork.xml", -1, -1),)) }

val Res.drawable.ui_audio: DrawableResource by lazy { DrawableResource("drawable:ui_audio", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_audio.xml", -1, -1),)) }

val Res.drawable.ui_autosave: DrawableResource by lazy { DrawableResource("drawable:ui_autosave", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_autosave.xml", -1, -1),)) }

val Res.drawable.ui_back: DrawableResource by lazy { DrawableResource("drawable:ui_back", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_back.xml", -1, -1),)) }

val Res.drawable.ui_bios: DrawableResource by lazy { DrawableResource("drawable:ui_bios", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_bios.xml", -1, -1),)) }

val Res.drawable.ui_bluetooth: DrawableResource by lazy { DrawableResource("drawable:ui_bluetooth", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_bluetooth.xml", -1, -1),)) }

val Res.drawable.ui_chat: DrawableResource by lazy { DrawableResource("drawable:ui_chat", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_chat.xml", -1, -1),)) }

val Res.drawable.ui_check: DrawableResource by lazy { DrawableResource("drawable:ui_check", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_check.xml", -1, -1),)) }

val Res.drawable.ui_chevron: DrawableResource by lazy { DrawableResource("drawable:ui_chevron", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_chevron.xml", -1, -1),)) }

val Res.drawable.ui_clock: DrawableResource by lazy { DrawableResource("drawable:ui_clock", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_clock.xml", -1, -1),)) }

val Res.drawable.ui_close: DrawableResource by lazy { DrawableResource("drawable:ui_close", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_close.xml", -1, -1),)) }

val Res.drawable.ui_collection: DrawableResource by lazy { DrawableResource("drawable:ui_collection", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_collection.xml", -1, -1),)) }

/**
 * ui_columns and ic_view_columns, like ui_list and ic_view_list, are separate pairs with separate
 * files. Renaming one member of a pair leaves the other untouched.
 */
val Res.drawable.ui_columns: DrawableResource by lazy { DrawableResource("drawable:ui_columns", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_columns.xml", -1, -1),)) }

val Res.drawable.ui_delete: DrawableResource by lazy { DrawableResource("drawable:ui_delete", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_delete.xml", -1, -1),)) }

val Res.drawable.ui_down: DrawableResource by lazy { DrawableResource("drawable:ui_down", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_down.xml", -1, -1),)) }

val Res.drawable.ui_editor: DrawableResource by lazy { DrawableResource("drawable:ui_editor", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_editor.xml", -1, -1),)) }

val Res.drawable.ui_export: DrawableResource by lazy { DrawableResource("drawable:ui_export", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_export.xml", -1, -1),)) }

val Res.drawable.ui_friends: DrawableResource by lazy { DrawableResource("drawable:ui_friends", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_friends.xml", -1, -1),)) }

val Res.drawable.ui_gamepad: DrawableResource by lazy { DrawableResource("drawable:ui_gamepad", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_gamepad.xml", -1, -1),)) }

val Res.drawable.ui_group_add: DrawableResource by lazy { DrawableResource("drawable:ui_group_add", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_group_add.xml", -1, -1),)) }

val Res.drawable.ui_home: DrawableResource by lazy { DrawableResource("drawable:ui_home", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_home.xml", -1, -1),)) }

val Res.drawable.ui_import: DrawableResource by lazy { DrawableResource("drawable:ui_import", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_import.xml", -1, -1),)) }

val Res.drawable.ui_library: DrawableResource by lazy { DrawableResource("drawable:ui_library", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_library.xml", -1, -1),)) }

val Res.drawable.ui_list: DrawableResource by lazy { DrawableResource("drawable:ui_list", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_list.xml", -1, -1),)) }

val Res.drawable.ui_logout: DrawableResource by lazy { DrawableResource("drawable:ui_logout", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_logout.xml", -1, -1),)) }

val Res.drawable.ui_message: DrawableResource by lazy { DrawableResource("drawable:ui_message", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_message.xml", -1, -1),)) }

val Res.drawable.ui_modules: DrawableResource by lazy { DrawableResource("drawable:ui_modules", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_modules.xml", -1, -1),)) }

val Res.drawable.ui_more: DrawableResource by lazy { DrawableResource("drawable:ui_more", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_more.xml", -1, -1),)) }

val Res.drawable.ui_notes: DrawableResource by lazy { DrawableResource("drawable:ui_notes", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_notes.xml", -1, -1),)) }

val Res.drawable.ui_play: DrawableResource by lazy { DrawableResource("drawable:ui_play", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_play.xml", -1, -1),)) }

val Res.drawable.ui_profile: DrawableResource by lazy { DrawableResource("drawable:ui_profile", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_profile.xml", -1, -1),)) }

val Res.drawable.ui_refresh: DrawableResource by lazy { DrawableResource("drawable:ui_refresh", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_refresh.xml", -1, -1),)) }

/**
 * This is the last declaration. Any entry added after it also needs a put in
 * _collectCommonMainDrawable0Resources. Without one, the property can only be reached by direct
 * reference and is absent from the collected map.
 */
val Res.drawable.ui_rename: DrawableResource by lazy { DrawableResource("drawable:ui_rename", setOf(org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/ui_rename.xml", -1, -1),)) }

/**
 * Because of this marker, any caller must opt in to InternalResourceApi, and the internal modifier
 * below keeps the function inside its module.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The puts follow the same order as the declarations, 100 puts for 100 properties, so a missing
  // or misspelled key shows up when the two lists are compared side by side. The order in which
  // the finished map iterates depends on the map implementation the caller passes in.
  map.put("button_a", Res.drawable.button_a)
  map.put("button_b", Res.drawable.button_b)
  map.put("button_down", Res.drawable.button_down)
  map.put("button_fullscreen", Res.drawable.button_fullscreen)
  map.put("button_l", Res.drawable.button_l)
  map.put("button_left", Res.drawable.button_left)
  map.put("button_r", Res.drawable.button_r)
  map.put("button_right", Res.drawable.button_right)
  map.put("button_select", Res.drawable.button_select)
  map.put("button_start", Res.drawable.button_start)
  map.put("button_up", Res.drawable.button_up)
  map.put("button_x", Res.drawable.button_x)
  map.put("button_y", Res.drawable.button_y)
  // Keys here leave out the "drawable:" prefix that each id carries. Code looking things up in
  // this map must use "emu_action_auto", not "drawable:emu_action_auto".
  map.put("emu_action_auto", Res.drawable.emu_action_auto)
  map.put("emu_action_fullscreen", Res.drawable.emu_action_fullscreen)
  map.put("emu_action_load", Res.drawable.emu_action_load)
  map.put("emu_action_pause", Res.drawable.emu_action_pause)
  map.put("emu_action_record", Res.drawable.emu_action_record)
  map.put("emu_action_replay", Res.drawable.emu_action_replay)
  map.put("emu_action_save", Res.drawable.emu_action_save)
  map.put("emu_action_stretch", Res.drawable.emu_action_stretch)
  // The key string and the property are written separately on each line. A typo in the string
  // would file the right object under the wrong key with no compile error, because only the
  // property reference is checked by the compiler.
  map.put("emu_button_1", Res.drawable.emu_button_1)
  map.put("emu_button_2", Res.drawable.emu_button_2)
  map.put("emu_button_c", Res.drawable.emu_button_c)
  map.put("emu_button_circle", Res.drawable.emu_button_circle)
  map.put("emu_button_cross", Res.drawable.emu_button_cross)
  map.put("emu_button_l1", Res.drawable.emu_button_l1)
  map.put("emu_button_l2", Res.drawable.emu_button_l2)
  map.put("emu_button_option", Res.drawable.emu_button_option)
  map.put("emu_button_pause", Res.drawable.emu_button_pause)
  map.put("emu_button_r1", Res.drawable.emu_button_r1)
  map.put("emu_button_r2", Res.drawable.emu_button_r2)
  map.put("emu_button_square", Res.drawable.emu_button_square)
  map.put("emu_button_triangle", Res.drawable.emu_button_triangle)
  map.put("emu_button_zl", Res.drawable.emu_button_zl)
  map.put("emu_button_zr", Res.drawable.emu_button_zr)
  map.put("emu_joystick_background", Res.drawable.emu_joystick_background)
  map.put("emu_joystick_input", Res.drawable.emu_joystick_input)
  // This key's handle points at an .xml file while its neighbours point at .png files. The map
  // holds only DrawableResource handles, so the file format matters to whatever later loads the
  // handle, not to this function.
  map.put("emu_runtime_button_frame", Res.drawable.emu_runtime_button_frame)
  map.put("emu_runtime_fullscreen", Res.drawable.emu_runtime_fullscreen)
  map.put("emu_runtime_keyboard", Res.drawable.emu_runtime_keyboard)
  map.put("emu_runtime_load", Res.drawable.emu_runtime_load)
  map.put("emu_runtime_pause", Res.drawable.emu_runtime_pause)
  map.put("emu_runtime_save", Res.drawable.emu_runtime_save)
  map.put("emu_runtime_screens", Res.drawable.emu_runtime_screens)
  map.put("emu_runtime_stretch", Res.drawable.emu_runtime_stretch)
  // The ic_* keys go in from here. ic_delete and ui_delete, and likewise ic_add and ui_add, use
  // different keys, so both members of each pair end up in the map together.
  map.put("ic_add", Res.drawable.ic_add)
  map.put("ic_delete", Res.drawable.ic_delete)
  map.put("ic_favorite_filled", Res.drawable.ic_favorite_filled)
  map.put("ic_favorite_outline", Res.drawable.ic_favorite_outline)
  map.put("ic_load", Res.drawable.ic_load)
  map.put("ic_nav_home", Res.drawable.ic_nav_home)
  map.put("ic_nav_library", Res.drawable.ic_nav_library)
  map.put("ic_nav_saves", Res.drawable.ic_nav_saves)
  map.put("ic_nav_settings", Res.drawable.ic_nav_settings)
  map.put("ic_pause", Res.drawable.ic_pause)
  map.put("ic_player_back", Res.drawable.ic_player_back)
  map.put("ic_player_settings", Res.drawable.ic_player_settings)
  map.put("ic_reset", Res.drawable.ic_reset)
  map.put("ic_save", Res.drawable.ic_save)
  map.put("ic_search", Res.drawable.ic_search)
  map.put("ic_sort_down", Res.drawable.ic_sort_down)
  map.put("ic_sort_up", Res.drawable.ic_sort_up)
  map.put("ic_time", Res.drawable.ic_time)
  map.put("ic_view_columns", Res.drawable.ic_view_columns)
  map.put("ic_view_list", Res.drawable.ic_view_list)
  // The ui_* keys close the list, and every handle in this block points at an .xml file, as
  // declared above.
  map.put("ui_add", Res.drawable.ui_add)
  map.put("ui_artwork", Res.drawable.ui_artwork)
  map.put("ui_audio", Res.drawable.ui_audio)
  map.put("ui_autosave", Res.drawable.ui_autosave)
  map.put("ui_back", Res.drawable.ui_back)
  map.put("ui_bios", Res.drawable.ui_bios)
  map.put("ui_bluetooth", Res.drawable.ui_bluetooth)
  map.put("ui_chat", Res.drawable.ui_chat)
  map.put("ui_check", Res.drawable.ui_check)
  map.put("ui_chevron", Res.drawable.ui_chevron)
  map.put("ui_clock", Res.drawable.ui_clock)
  map.put("ui_close", Res.drawable.ui_close)
  map.put("ui_collection", Res.drawable.ui_collection)
  map.put("ui_columns", Res.drawable.ui_columns)
  map.put("ui_delete", Res.drawable.ui_delete)
  map.put("ui_down", Res.drawable.ui_down)
  map.put("ui_editor", Res.drawable.ui_editor)
  map.put("ui_export", Res.drawable.ui_export)
  map.put("ui_friends", Res.drawable.ui_friends)
  map.put("ui_gamepad", Res.drawable.ui_gamepad)
  map.put("ui_group_add", Res.drawable.ui_group_add)
  map.put("ui_home", Res.drawable.ui_home)
  map.put("ui_import", Res.drawable.ui_import)
  map.put("ui_library", Res.drawable.ui_library)
  map.put("ui_list", Res.drawable.ui_list)
  map.put("ui_logout", Res.drawable.ui_logout)
  map.put("ui_message", Res.drawable.ui_message)
  map.put("ui_modules", Res.drawable.ui_modules)
  map.put("ui_more", Res.drawable.ui_more)
  map.put("ui_notes", Res.drawable.ui_notes)
  map.put("ui_play", Res.drawable.ui_play)
  map.put("ui_profile", Res.drawable.ui_profile)
  map.put("ui_refresh", Res.drawable.ui_refresh)
  // This is the last put. A new declaration needs its own line here; otherwise code that looks
  // drawables up by name through this map finds no entry, and get returns null for that key.
  map.put("ui_rename", Res.drawable.ui_rename)
}
