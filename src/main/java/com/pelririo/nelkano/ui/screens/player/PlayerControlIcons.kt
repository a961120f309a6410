/*
 * Turns an icon name string into a drawable from the generated Compose resource class, so controls
 * can refer to icons by plain text. Each lookup is one exact, case-sensitive match against a fixed
 * list of names. Any name outside that list, including null, gives null instead of failing. Most
 * names equal their resource name, but a few do not, so adding an icon needs both its generated
 * accessor imported and its own branch.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.ui.resources.Res
import com.pelririo.nelkano.ui.resources.button_a
import com.pelririo.nelkano.ui.resources.button_b
import com.pelririo.nelkano.ui.resources.button_down
import com.pelririo.nelkano.ui.resources.button_l
import com.pelririo.nelkano.ui.resources.button_left
import com.pelririo.nelkano.ui.resources.button_r
import com.pelririo.nelkano.ui.resources.button_right
import com.pelririo.nelkano.ui.resources.button_select
import com.pelririo.nelkano.ui.resources.button_start
import com.pelririo.nelkano.ui.resources.button_up
import com.pelririo.nelkano.ui.resources.button_x
import com.pelririo.nelkano.ui.resources.button_y
import com.pelririo.nelkano.ui.resources.emu_action_auto
import com.pelririo.nelkano.ui.resources.emu_action_fullscreen
import com.pelririo.nelkano.ui.resources.emu_action_load
import com.pelririo.nelkano.ui.resources.emu_action_pause
import com.pelririo.nelkano.ui.resources.emu_action_record
import com.pelririo.nelkano.ui.resources.emu_action_replay
import com.pelririo.nelkano.ui.resources.emu_action_save
import com.pelririo.nelkano.ui.resources.emu_action_stretch
import com.pelririo.nelkano.ui.resources.emu_button_1
import com.pelririo.nelkano.ui.resources.emu_button_2
import com.pelririo.nelkano.ui.resources.emu_button_c
import com.pelririo.nelkano.ui.resources.emu_button_circle
import com.pelririo.nelkano.ui.resources.emu_button_cross
import com.pelririo.nelkano.ui.resources.emu_button_l1
import com.pelririo.nelkano.ui.resources.emu_button_l2
import com.pelririo.nelkano.ui.resources.emu_button_option
import com.pelririo.nelkano.ui.resources.emu_button_pause
import com.pelririo.nelkano.ui.resources.emu_button_r1
import com.pelririo.nelkano.ui.resources.emu_button_r2
import com.pelririo.nelkano.ui.resources.emu_button_square
import com.pelririo.nelkano.ui.resources.emu_button_triangle
import com.pelririo.nelkano.ui.resources.emu_button_zl
import com.pelririo.nelkano.ui.resources.emu_button_zr
import com.pelririo.nelkano.ui.resources.emu_joystick_background
import com.pelririo.nelkano.ui.resources.emu_joystick_input
import com.pelririo.nelkano.ui.resources.emu_runtime_fullscreen
import com.pelririo.nelkano.ui.resources.emu_runtime_keyboard
import com.pelririo.nelkano.ui.resources.emu_runtime_load
import com.pelririo.nelkano.ui.resources.emu_runtime_pause
import com.pelririo.nelkano.ui.resources.emu_runtime_save
import com.pelririo.nelkano.ui.resources.emu_runtime_screens
import com.pelririo.nelkano.ui.resources.emu_runtime_stretch
import com.pelririo.nelkano.ui.resources.ic_load
import com.pelririo.nelkano.ui.resources.ic_reset
import com.pelririo.nelkano.ui.resources.ic_save

import org.jetbrains.compose.resources.DrawableResource

/**
 * Returns null for null or unknown names, so callers must handle a missing icon themselves. For
 * example, controlIcon("button_a") gives Res.drawable.button_a, controlIcon("Button_A") gives null
 * because matching is exact, and controlIcon(null) falls past every string branch to else and
 * gives null. Both "emu_action_keyboard" and "emu_runtime_keyboard" return the same
 * emu_runtime_keyboard drawable, so those two names draw the same image.
 */
internal fun controlIcon(name: String?): DrawableResource? {
    // Branches run through the plain buttons, then the emu_button and joystick shapes, then the
    // emu_action and emu_runtime actions, then the menu icons. The three menu_ names map to
    // differently named resources: "menu_save" yields ic_save, "menu_load" yields ic_load and
    // "menu_reset" yields ic_reset. The first matching branch wins, so a repeated name in a later
    // branch would never be reached, and each key must appear only once.
    return when (name) {
        "button_a" -> Res.drawable.button_a
        "button_b" -> Res.drawable.button_b
        "button_x" -> Res.drawable.button_x
        "button_y" -> Res.drawable.button_y
        "button_up" -> Res.drawable.button_up
        "button_down" -> Res.drawable.button_down
        "button_left" -> Res.drawable.button_left
        "button_right" -> Res.drawable.button_right
        "button_l" -> Res.drawable.button_l
        "button_r" -> Res.drawable.button_r
        "button_start" -> Res.drawable.button_start
        "button_select" -> Res.drawable.button_select
        "emu_button_circle" -> Res.drawable.emu_button_circle
        "emu_button_cross" -> Res.drawable.emu_button_cross
        "emu_button_square" -> Res.drawable.emu_button_square
        "emu_button_triangle" -> Res.drawable.emu_button_triangle
        "emu_button_1" -> Res.drawable.emu_button_1
        "emu_button_2" -> Res.drawable.emu_button_2
        "emu_button_c" -> Res.drawable.emu_button_c
        "emu_button_l1" -> Res.drawable.emu_button_l1
        "emu_button_l2" -> Res.drawable.emu_button_l2
        "emu_button_r1" -> Res.drawable.emu_button_r1
        "emu_button_r2" -> Res.drawable.emu_button_r2
        "emu_button_zl" -> Res.drawable.emu_button_zl
        "emu_button_zr" -> Res.drawable.emu_button_zr
        "emu_button_option" -> Res.drawable.emu_button_option
        "emu_button_pause" -> Res.drawable.emu_button_pause
        "emu_joystick_background" -> Res.drawable.emu_joystick_background
        "emu_joystick_input" -> Res.drawable.emu_joystick_input
        "emu_action_load" -> Res.drawable.emu_action_load
        "emu_action_save" -> Res.drawable.emu_action_save
        "emu_action_record" -> Res.drawable.emu_action_record
        "emu_action_replay" -> Res.drawable.emu_action_replay
        "emu_action_pause" -> Res.drawable.emu_action_pause
        "emu_action_fullscreen" -> Res.drawable.emu_action_fullscreen
        "emu_action_stretch" -> Res.drawable.emu_action_stretch
        "emu_action_auto" -> Res.drawable.emu_action_auto
        "emu_action_keyboard" -> Res.drawable.emu_runtime_keyboard
        "emu_runtime_load" -> Res.drawable.emu_runtime_load
        "emu_runtime_save" -> Res.drawable.emu_runtime_save
        "emu_runtime_pause" -> Res.drawable.emu_runtime_pause
        "emu_runtime_fullscreen" -> Res.drawable.emu_runtime_fullscreen
        "emu_runtime_stretch" -> Res.drawable.emu_runtime_stretch
        "emu_runtime_keyboard" -> Res.drawable.emu_runtime_keyboard
        "emu_runtime_screens" -> Res.drawable.emu_runtime_screens
        "menu_save" -> Res.drawable.ic_save
        "menu_load" -> Res.drawable.ic_load
        "menu_reset" -> Res.drawable.ic_reset
        else -> null
    }
}
