/*
 * Defines the default on-screen control layouts for each emulator profile and decides whether a
 * control still sits at one of those defaults. A hand-written table of PlayerControl rows gives
 * each control a portrait and a landscape ControlPosition, and one screenshot control is then
 * appended per profile. A second pass moves the pause, fullscreen, stretch, save, load, capture,
 * keyboard and screen-mode buttons into numbered rows of a left or a right edge column. The public
 * playerControls list adds split-screen entries for the two dual-screen profiles, and
 * stockPlayerProfiles is derived from that list. usesDefaultControlPosition accepts either the
 * remapped position or the raw table position as a default. Top-level properties in one file are
 * initialised in textual order, so each of these vals must stay below the vals it reads.
 */
package com.pelririo.nelkano.ui.screens.player

import kotlin.math.abs

/**
 * Raw default table: one PlayerControl per control per profile, with positional arguments whose
 * action values ("PAUSE", "SAVE" and so on) are what the remapping pass below matches on. Absent
 * input and action fields hold the text "null", not a Kotlin null, so those rows reach the else
 * branch of that `when` and are left untouched. Every profile carries the same screen, pause,
 * auto, record, replay, fullscreen, stretch, save, load and fps rows. NDS and N3DS also add
 * sys-screen-mode, and RPG_MAKER adds sys-keyboard. x and y are fractions of the layout area, for
 * example 0.5 is the middle, and the third ControlPosition value is a scale such as 1.25. This
 * list is still read directly by usesDefaultControlPosition, so changing a coordinate here changes
 * what counts as a default, even for rows that the remapping later moves.
 */
private val originalPlayerControls = listOf(
    PlayerControl("GAME_BOY", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0.5f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("GAME_BOY", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("GAME_BOY", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("GAME_BOY", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.74f, 0.82f, 1f, true), ControlPosition(0.81578946f, 0.79105264f, 1f, true)),
    PlayerControl("GAME_BOY", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.89f, 0.76f, 1f, true), ControlPosition(0.8684949f, 0.6801105f, 1f, true)),
    PlayerControl("GAME_BOY", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.4473684f, 0.9157894f, 1f, true)),
    PlayerControl("GAME_BOY", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),

    PlayerControl("GBA", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0f, 1f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("GBA", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("GBA", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("GBA", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("GBA", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("GBA", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("GBA", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("GBA", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("GBA", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("GBA", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("GBA", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("GBA", "l", "L", "INPUT", "L", "null", "button_l", 66f, 34f, ControlPosition(0.12f, 0.64f, 1f, true), ControlPosition(0.18421054f, 0.54157895f, 1f, true)),
    PlayerControl("GBA", "r", "R", "INPUT", "R", "null", "button_r", 66f, 34f, ControlPosition(0.88f, 0.64f, 1f, true), ControlPosition(0.8157895f, 0.54157895f, 1f, true)),
    PlayerControl("GBA", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.74f, 0.82f, 1f, true), ControlPosition(0.8157895f, 0.7910526f, 1f, true)),
    PlayerControl("GBA", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.89f, 0.76f, 1f, true), ControlPosition(0.86863554f, 0.707556f, 1f, true)),
    PlayerControl("GBA", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.44759887f, 0.9157895f, 1f, true)),
    PlayerControl("GBA", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),

    PlayerControl("NDS", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5004776f, 0.26698712f, 0.75f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("NDS", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("NDS", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("NDS", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("NDS", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("NDS", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("NDS", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("NDS", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("NDS", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("NDS", "sys-screen-mode", "Segunda pantalla", "SYSTEM_ACTION", "null", "SCREEN_MODE", "emu_runtime_screens", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("NDS", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("NDS", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.20894732f, 0.7894737f, 1f, true), ControlPosition(0.18f, 0.76f, 1.25f, true)),
    PlayerControl("NDS", "l", "L", "INPUT", "L", "null", "button_l", 66f, 34f, ControlPosition(0.16736837f, 0.5526316f, 1f, true), ControlPosition(0.18421054f, 0.5f, 1f, true)),
    PlayerControl("NDS", "r", "R", "INPUT", "R", "null", "button_r", 66f, 34f, ControlPosition(0.8326315f, 0.5526316f, 1f, true), ControlPosition(0.76315796f, 0.5f, 1f, true)),
    PlayerControl("NDS", "x", "X", "INPUT", "X", "null", "button_x", 48f, 48f, ControlPosition(0.78f, 0.66f, 1f, true), ControlPosition(0.76533663f, 0.64361596f, 1f, true)),
    PlayerControl("NDS", "y", "Y", "INPUT", "Y", "null", "button_y", 48f, 48f, ControlPosition(0.64f, 0.76f, 1f, true), ControlPosition(0.69931316f, 0.7535887f, 1f, true)),
    PlayerControl("NDS", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.92f, 0.76f, 1f, true), ControlPosition(0.83096224f, 0.7535887f, 1f, true)),
    PlayerControl("NDS", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.78f, 0.86f, 1f, true), ControlPosition(0.76533663f, 0.8440806f, 1f, true)),
    PlayerControl("NDS", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.44736844f, 0.9157895f, 1f, true)),
    PlayerControl("NDS", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),

    PlayerControl("N3DS", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5004776f, 0.26698712f, 0.75f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("N3DS", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("N3DS", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("N3DS", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("N3DS", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("N3DS", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("N3DS", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("N3DS", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("N3DS", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("N3DS", "sys-screen-mode", "Segunda pantalla", "SYSTEM_ACTION", "null", "SCREEN_MODE", "emu_runtime_screens", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("N3DS", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("N3DS", "stick-left", "Circle Pad", "JOYSTICK", "LEFT_STICK", "null", "", 84f, 84f, ControlPosition(0.21f, 0.64f, 1f, true), ControlPosition(0.32f, 0.67f, 1.25f, true)),
    PlayerControl("N3DS", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.20894732f, 0.7894737f, 1f, true), ControlPosition(0.18f, 0.76f, 1.25f, true)),
    PlayerControl("N3DS", "l", "L", "INPUT", "L", "null", "button_l", 66f, 34f, ControlPosition(0.16736837f, 0.5526316f, 1f, true), ControlPosition(0.18421054f, 0.5f, 1f, true)),
    PlayerControl("N3DS", "r", "R", "INPUT", "R", "null", "button_r", 66f, 34f, ControlPosition(0.8326315f, 0.5526316f, 1f, true), ControlPosition(0.76315796f, 0.5f, 1f, true)),
    PlayerControl("N3DS", "x", "X", "INPUT", "X", "null", "button_x", 48f, 48f, ControlPosition(0.78f, 0.66f, 1f, true), ControlPosition(0.76533663f, 0.64361596f, 1f, true)),
    PlayerControl("N3DS", "y", "Y", "INPUT", "Y", "null", "button_y", 48f, 48f, ControlPosition(0.64f, 0.76f, 1f, true), ControlPosition(0.69931316f, 0.7535887f, 1f, true)),
    PlayerControl("N3DS", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.92f, 0.76f, 1f, true), ControlPosition(0.83096224f, 0.7535887f, 1f, true)),
    PlayerControl("N3DS", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.78f, 0.86f, 1f, true), ControlPosition(0.76533663f, 0.8440806f, 1f, true)),
    PlayerControl("N3DS", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.44736844f, 0.9157895f, 1f, true)),
    PlayerControl("N3DS", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),

    PlayerControl("SWITCH", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5004776f, 0.26698712f, 0.75f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("SWITCH", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("SWITCH", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("SWITCH", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("SWITCH", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("SWITCH", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("SWITCH", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("SWITCH", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("SWITCH", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("SWITCH", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("SWITCH", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.20894732f, 0.7894737f, 1f, true), ControlPosition(0.18f, 0.76f, 1.25f, true)),
    PlayerControl("SWITCH", "l", "L", "INPUT", "L", "null", "button_l", 66f, 34f, ControlPosition(0.12f, 0.57f, 1f, true), ControlPosition(0.3f, 0.52f, 1f, true)),
    PlayerControl("SWITCH", "r", "R", "INPUT", "R", "null", "button_r", 66f, 34f, ControlPosition(0.88f, 0.57f, 1f, true), ControlPosition(0.7f, 0.52f, 1f, true)),
    PlayerControl("SWITCH", "zl", "ZL", "INPUT", "L2", "null", "emu_button_zl", 66f, 34f, ControlPosition(0.12f, 0.49f, 1f, true), ControlPosition(0.3f, 0.42f, 1f, true)),
    PlayerControl("SWITCH", "zr", "ZR", "INPUT", "R2", "null", "emu_button_zr", 66f, 34f, ControlPosition(0.88f, 0.49f, 1f, true), ControlPosition(0.7f, 0.42f, 1f, true)),
    PlayerControl("SWITCH", "x", "X", "INPUT", "X", "null", "button_x", 48f, 48f, ControlPosition(0.78f, 0.66f, 1f, true), ControlPosition(0.76533663f, 0.64361596f, 1f, true)),
    PlayerControl("SWITCH", "y", "Y", "INPUT", "Y", "null", "button_y", 48f, 48f, ControlPosition(0.64f, 0.76f, 1f, true), ControlPosition(0.69931316f, 0.7535887f, 1f, true)),
    PlayerControl("SWITCH", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.92f, 0.76f, 1f, true), ControlPosition(0.83096224f, 0.7535887f, 1f, true)),
    PlayerControl("SWITCH", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.78f, 0.86f, 1f, true), ControlPosition(0.76533663f, 0.8440806f, 1f, true)),
    PlayerControl("SWITCH", "minus", "-", "INPUT", "SELECT", "null", "", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.44736844f, 0.9157895f, 1f, true)),
    PlayerControl("SWITCH", "plus", "+", "INPUT", "START", "null", "", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),

    PlayerControl("NES", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("NES", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("NES", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("NES", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("NES", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("NES", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("NES", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("NES", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("NES", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("NES", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("NES", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("NES", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.74f, 0.82f, 1f, true), ControlPosition(0.7894737f, 0.7910526f, 1f, true)),
    PlayerControl("NES", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.89f, 0.76f, 1f, true), ControlPosition(0.84210527f, 0.6663158f, 1f, true)),
    PlayerControl("NES", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.44736844f, 0.9157895f, 1f, true)),
    PlayerControl("NES", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),

    PlayerControl("MEGADRIVE", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("MEGADRIVE", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("MEGADRIVE", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("MEGADRIVE", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.62473685f, 0.8157895f, 1f, true), ControlPosition(0.71052635f, 0.8326316f, 1f, true)),
    PlayerControl("MEGADRIVE", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.7797726f, 0.79156494f, 1f, true), ControlPosition(0.7894737f, 0.7494737f, 1f, true)),
    PlayerControl("MEGADRIVE", "c", "C", "INPUT", "C", "null", "emu_button_c", 48f, 48f, ControlPosition(0.9573684f, 0.7631579f, 1f, true), ControlPosition(0.8631078f, 0.6659461f, 1f, true)),
    PlayerControl("MEGADRIVE", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.5f, 0.95f, 1f, true), ControlPosition(0.5f, 0.94f, 1f, true)),

    PlayerControl("MASTER_SYSTEM", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("MASTER_SYSTEM", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "one", "1", "INPUT", "ONE", "null", "emu_button_1", 48f, 48f, ControlPosition(0.74f, 0.82f, 1f, true), ControlPosition(0.76315796f, 0.7910526f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "two", "2", "INPUT", "TWO", "null", "emu_button_2", 48f, 48f, ControlPosition(0.89f, 0.76f, 1f, true), ControlPosition(0.84210527f, 0.70789474f, 1f, true)),
    PlayerControl("MASTER_SYSTEM", "pause", "PAUSE", "INPUT", "START", "null", "emu_button_pause", 72f, 32f, ControlPosition(0.5f, 0.95f, 1f, true), ControlPosition(0.5f, 0.94f, 1f, true)),

    PlayerControl("GAME_GEAR", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("GAME_GEAR", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("GAME_GEAR", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("GAME_GEAR", "one", "1", "INPUT", "ONE", "null", "emu_button_1", 48f, 48f, ControlPosition(0.74f, 0.82f, 1f, true), ControlPosition(0.79178196f, 0.8107579f, 1f, true)),
    PlayerControl("GAME_GEAR", "two", "2", "INPUT", "TWO", "null", "emu_button_2", 48f, 48f, ControlPosition(0.89f, 0.76f, 1f, true), ControlPosition(0.87f, 0.72f, 1f, true)),
    PlayerControl("GAME_GEAR", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.5f, 0.95f, 1f, true), ControlPosition(0.5f, 0.94f, 1f, true)),

    PlayerControl("NEO_GEO_POCKET", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("NEO_GEO_POCKET", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.74f, 0.82f, 1f, true), ControlPosition(0.79015905f, 0.8162937f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.89f, 0.76f, 1f, true), ControlPosition(0.87f, 0.72f, 1f, true)),
    PlayerControl("NEO_GEO_POCKET", "option", "OPTION", "INPUT", "OPTION", "null", "emu_button_option", 72f, 32f, ControlPosition(0.5f, 0.95f, 1f, true), ControlPosition(0.5f, 0.94f, 1f, true)),

    PlayerControl("PS1", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0.54157895f, 1f, true)),
    PlayerControl("PS1", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("PS1", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("PS1", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("PS1", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("PS1", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("PS1", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("PS1", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("PS1", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("PS1", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("PS1", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.14971812f, 0.73739797f, 1f, true), ControlPosition(0.18421054f, 0.70789474f, 1f, true)),
    PlayerControl("PS1", "left-stick", "Joystick izquierdo", "JOYSTICK", "null", "null", "", 54f, 54f, ControlPosition(0.37211737f, 0.85969615f, 1.25f, true), ControlPosition(0.3157895f, 0.8326316f, 1.25f, true)),
    PlayerControl("PS1", "right-stick", "Joystick derecho", "JOYSTICK", "null", "null", "", 54f, 54f, ControlPosition(0.6f, 0.86f, 1.25f, true), ControlPosition(0.68421054f, 0.8326316f, 1.25f, true)),
    PlayerControl("PS1", "l2", "L2", "INPUT", "L2", "null", "emu_button_l2", 66f, 34f, ControlPosition(0.12f, 0.56f, 1f, true), ControlPosition(0.15789475f, 0.5f, 1f, true)),
    PlayerControl("PS1", "l1", "L1", "INPUT", "L1", "null", "emu_button_l1", 66f, 34f, ControlPosition(0.32f, 0.56f, 1f, true), ControlPosition(0.28790823f, 0.5f, 1f, true)),
    PlayerControl("PS1", "r1", "R1", "INPUT", "R1", "null", "emu_button_r1", 66f, 34f, ControlPosition(0.68f, 0.56f, 1f, true), ControlPosition(0.73826844f, 0.5f, 1f, true)),
    PlayerControl("PS1", "r2", "R2", "INPUT", "R2", "null", "emu_button_r2", 66f, 34f, ControlPosition(0.88f, 0.56f, 1f, true), ControlPosition(0.8684211f, 0.5f, 1f, true)),
    PlayerControl("PS1", "triangle", "TRIANGLE", "INPUT", "TRIANGLE", "null", "emu_button_triangle", 48f, 48f, ControlPosition(0.8132637f, 0.65031564f, 1f, true), ControlPosition(0.8155711f, 0.66597104f, 1f, true)),
    PlayerControl("PS1", "square", "SQUARE", "INPUT", "SQUARE", "null", "emu_button_square", 48f, 48f, ControlPosition(0.6728404f, 0.75067836f, 1f, true), ControlPosition(0.7627213f, 0.7494737f, 1f, true)),
    PlayerControl("PS1", "circle", "CIRCLE", "INPUT", "CIRCLE", "null", "emu_button_circle", 48f, 48f, ControlPosition(0.9527316f, 0.75067836f, 1f, true), ControlPosition(0.8684211f, 0.7494737f, 1f, true)),
    PlayerControl("PS1", "cross", "CROSS", "INPUT", "CROSS", "null", "emu_button_cross", 48f, 48f, ControlPosition(0.8132637f, 0.85043657f, 1f, true), ControlPosition(0.8155711f, 0.8329765f, 1f, true)),
    PlayerControl("PS1", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.36978707f, 1f, 1f, true), ControlPosition(0.43f, 0.94f, 1f, true)),
    PlayerControl("PS1", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.60000473f, 1f, 1f, true), ControlPosition(0.59f, 0.94f, 1f, true)),

    PlayerControl("CHIP8", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.49660683f, 0.28665307f, 1f, true)),
    PlayerControl("CHIP8", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("CHIP8", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("CHIP8", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("CHIP8", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("CHIP8", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("CHIP8", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("CHIP8", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("CHIP8", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("CHIP8", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("CHIP8", "key-1", "1", "INPUT", "CHIP8_1", "null", "", 42f, 42f, ControlPosition(0.23f, 0.68f, 1f, true), ControlPosition(0.66231805f, 0.44147012f, 1f, true)),
    PlayerControl("CHIP8", "key-2", "2", "INPUT", "CHIP8_2", "null", "", 42f, 42f, ControlPosition(0.41000003f, 0.68f, 1f, true), ControlPosition(0.7621429f, 0.44147012f, 1f, true)),
    PlayerControl("CHIP8", "key-3", "3", "INPUT", "CHIP8_3", "null", "", 42f, 42f, ControlPosition(0.59000003f, 0.68f, 1f, true), ControlPosition(0.8628435f, 0.44147012f, 1f, true)),
    PlayerControl("CHIP8", "key-c", "C", "INPUT", "CHIP8_C", "null", "", 42f, 42f, ControlPosition(0.77000004f, 0.68f, 1f, true), ControlPosition(0.96266824f, 0.44147012f, 1f, true)),
    PlayerControl("CHIP8", "key-4", "4", "INPUT", "CHIP8_4", "null", "", 42f, 42f, ControlPosition(0.23f, 0.76f, 1f, true), ControlPosition(0.66231805f, 0.59227574f, 1f, true)),
    PlayerControl("CHIP8", "key-5", "5", "INPUT", "CHIP8_5", "null", "", 42f, 42f, ControlPosition(0.41000003f, 0.76f, 1f, true), ControlPosition(0.7621429f, 0.59227574f, 1f, true)),
    PlayerControl("CHIP8", "key-6", "6", "INPUT", "CHIP8_6", "null", "", 42f, 42f, ControlPosition(0.59000003f, 0.76f, 1f, true), ControlPosition(0.8628435f, 0.59227574f, 1f, true)),
    PlayerControl("CHIP8", "key-d", "D", "INPUT", "CHIP8_D", "null", "", 42f, 42f, ControlPosition(0.77000004f, 0.76f, 1f, true), ControlPosition(0.96266824f, 0.59227574f, 1f, true)),
    PlayerControl("CHIP8", "key-7", "7", "INPUT", "CHIP8_7", "null", "", 42f, 42f, ControlPosition(0.23f, 0.84000003f, 1f, true), ControlPosition(0.66231805f, 0.7416978f, 1f, true)),
    PlayerControl("CHIP8", "key-8", "8", "INPUT", "CHIP8_8", "null", "", 42f, 42f, ControlPosition(0.41000003f, 0.84000003f, 1f, true), ControlPosition(0.7621429f, 0.7416978f, 1f, true)),
    PlayerControl("CHIP8", "key-9", "9", "INPUT", "CHIP8_9", "null", "", 42f, 42f, ControlPosition(0.59000003f, 0.84000003f, 1f, true), ControlPosition(0.8628435f, 0.7416978f, 1f, true)),
    PlayerControl("CHIP8", "key-e", "E", "INPUT", "CHIP8_E", "null", "", 42f, 42f, ControlPosition(0.77000004f, 0.84000003f, 1f, true), ControlPosition(0.96266824f, 0.7416978f, 1f, true)),
    PlayerControl("CHIP8", "key-a", "A", "INPUT", "CHIP8_A", "null", "", 42f, 42f, ControlPosition(0.23f, 0.92f, 1f, true), ControlPosition(0.66231805f, 0.89250344f, 1f, true)),
    PlayerControl("CHIP8", "key-0", "0", "INPUT", "CHIP8_0", "null", "", 42f, 42f, ControlPosition(0.41000003f, 0.92f, 1f, true), ControlPosition(0.7621429f, 0.89250344f, 1f, true)),
    PlayerControl("CHIP8", "key-b", "B", "INPUT", "CHIP8_B", "null", "", 42f, 42f, ControlPosition(0.59000003f, 0.92f, 1f, true), ControlPosition(0.8628435f, 0.89250344f, 1f, true)),
    PlayerControl("CHIP8", "key-f", "F", "INPUT", "CHIP8_F", "null", "", 42f, 42f, ControlPosition(0.77000004f, 0.92f, 1f, true), ControlPosition(0.96266824f, 0.89250344f, 1f, true)),

    PlayerControl("RPG_MAKER", "sys-keyboard", "Teclado", "SYSTEM_ACTION", "null", "KEYBOARD", "emu_action_keyboard", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("RPG_MAKER", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.28f, 1f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, false), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, false), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("RPG_MAKER", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("RPG_MAKER", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.16f, 0.8f, 1f, true), ControlPosition(0.18f, 0.76f, 1f, true)),
    PlayerControl("RPG_MAKER", "l", "L1", "INPUT", "L1", "null", "emu_button_l1", 66f, 34f, ControlPosition(0.12f, 0.58f, 1f, true), ControlPosition(0.18421054f, 0.5831579f, 1f, true)),
    PlayerControl("RPG_MAKER", "l2", "L2", "INPUT", "L2", "null", "emu_button_l2", 66f, 34f, ControlPosition(0.12f, 0.44f, 1f, true), ControlPosition(0.18421054f, 0.44f, 1f, true)),
    PlayerControl("RPG_MAKER", "r", "R1", "INPUT", "R1", "null", "emu_button_r1", 66f, 34f, ControlPosition(0.88f, 0.58f, 1f, true), ControlPosition(0.84210527f, 0.5831579f, 1f, true)),
    PlayerControl("RPG_MAKER", "r2", "R2", "INPUT", "R2", "null", "emu_button_r2", 66f, 34f, ControlPosition(0.88f, 0.44f, 1f, true), ControlPosition(0.84210527f, 0.44f, 1f, true)),
    PlayerControl("RPG_MAKER", "x", "X", "INPUT", "X", "null", "button_x", 48f, 48f, ControlPosition(0.78f, 0.66f, 1f, true), ControlPosition(0.7894737f, 0.70789474f, 1f, true)),
    PlayerControl("RPG_MAKER", "y", "Y", "INPUT", "Y", "null", "button_y", 48f, 48f, ControlPosition(0.64f, 0.76f, 1f, true), ControlPosition(0.73643434f, 0.79169685f, 1f, true)),
    PlayerControl("RPG_MAKER", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.92f, 0.76f, 1f, true), ControlPosition(0.84167105f, 0.79169685f, 1f, true)),
    PlayerControl("RPG_MAKER", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.78f, 0.86f, 1f, true), ControlPosition(0.7894737f, 0.87416875f, 1f, true)),
    PlayerControl("RPG_MAKER", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.47368425f, 0.9157895f, 1f, true)),
    PlayerControl("RPG_MAKER", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5789474f, 0.9157895f, 1f, true)),

    PlayerControl("PSP", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 90f, ControlPosition(0.5004776f, 0.26698712f, 0.75f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("PSP", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("PSP", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("PSP", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("PSP", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("PSP", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("PSP", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("PSP", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("PSP", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("PSP", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("PSP", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.20894732f, 0.7894737f, 1f, true), ControlPosition(0.18f, 0.76f, 1.25f, true)),
    PlayerControl("PSP", "l", "L", "INPUT", "L", "null", "button_l", 66f, 34f, ControlPosition(0.16736837f, 0.5526316f, 1f, true), ControlPosition(0.18421054f, 0.5f, 1f, true)),
    PlayerControl("PSP", "r", "R", "INPUT", "R", "null", "button_r", 66f, 34f, ControlPosition(0.8326315f, 0.5526316f, 1f, true), ControlPosition(0.76315796f, 0.5f, 1f, true)),
    PlayerControl("PSP", "x", "\u25a1", "INPUT", "SQUARE", "null", "emu_button_square", 48f, 48f, ControlPosition(0.78f, 0.66f, 1f, true), ControlPosition(0.76533663f, 0.64361596f, 1f, true)),
    PlayerControl("PSP", "y", "\u25b3", "INPUT", "TRIANGLE", "null", "emu_button_triangle", 48f, 48f, ControlPosition(0.64f, 0.76f, 1f, true), ControlPosition(0.69931316f, 0.7535887f, 1f, true)),
    PlayerControl("PSP", "a", "\u25cb", "INPUT", "CIRCLE", "null", "emu_button_circle", 48f, 48f, ControlPosition(0.92f, 0.76f, 1f, true), ControlPosition(0.83096224f, 0.7535887f, 1f, true)),
    PlayerControl("PSP", "b", "\u00d7", "INPUT", "CROSS", "null", "emu_button_cross", 48f, 48f, ControlPosition(0.78f, 0.86f, 1f, true), ControlPosition(0.76533663f, 0.8440806f, 1f, true)),
    PlayerControl("PSP", "select", "SELECT", "INPUT", "SELECT", "null", "button_select", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.44736844f, 0.9157895f, 1f, true)),
    PlayerControl("PSP", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),
    PlayerControl("PSP", "stick-left", "Stick", "JOYSTICK", "LEFT_STICK", "null", "", 84f, 84f, ControlPosition(0.17f, 0.62f, 1f, true), ControlPosition(0.17f, 0.62f, 1.25f, true)),

    PlayerControl("GAMECUBE", "screen", "Pantalla", "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5004776f, 0.26698712f, 0.75f, true), ControlPosition(0.5f, 0f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-pause", "Pausa", "SYSTEM_ACTION", "null", "PAUSE", "emu_action_pause", 50f, 30f, ControlPosition(0.055f, 0.04f, 1f, true), ControlPosition(0.035f, 0.04f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-auto", "Auto", "SYSTEM_ACTION", "null", "AUTO", "emu_action_auto", 50f, 30f, ControlPosition(0.055f, 0.115f, 1f, true), ControlPosition(0.035f, 0.115f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-record", "Grabar", "SYSTEM_ACTION", "null", "RECORD", "emu_action_record", 50f, 30f, ControlPosition(0.055f, 0.19f, 1f, true), ControlPosition(0.035f, 0.19f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-replay", "Reproducir", "SYSTEM_ACTION", "null", "REPLAY", "emu_action_replay", 50f, 30f, ControlPosition(0.055f, 0.265f, 1f, true), ControlPosition(0.035f, 0.265f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-fullscreen", "Pantalla completa", "SYSTEM_ACTION", "null", "FULLSCREEN", "emu_action_fullscreen", 50f, 30f, ControlPosition(0.945f, 0.04f, 1f, true), ControlPosition(0.965f, 0.04f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-stretch", "Estirar", "SYSTEM_ACTION", "null", "STRETCH", "emu_action_stretch", 50f, 30f, ControlPosition(0.945f, 0.115f, 1f, true), ControlPosition(0.965f, 0.115f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-save", "Guardar", "SYSTEM_ACTION", "null", "SAVE", "emu_action_save", 50f, 30f, ControlPosition(0.945f, 0.19f, 1f, true), ControlPosition(0.965f, 0.19f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-load", "Cargar", "SYSTEM_ACTION", "null", "LOAD", "emu_action_load", 50f, 30f, ControlPosition(0.945f, 0.265f, 1f, true), ControlPosition(0.965f, 0.265f, 1f, true)),
    PlayerControl("GAMECUBE", "sys-fps", "Rendimiento", "SYSTEM_ACTION", "null", "FPS", "", 50f, 30f, ControlPosition(0.5f, 0.115f, 1f, false), ControlPosition(0.5f, 0.115f, 1f, false)),
    PlayerControl("GAMECUBE", "dpad", "Cruceta", "DPAD", "null", "null", "", 112f, 112f, ControlPosition(0.20894732f, 0.7894737f, 1f, true), ControlPosition(0.18f, 0.76f, 1.25f, true)),
    PlayerControl("GAMECUBE", "l", "L", "INPUT", "L", "null", "button_l", 66f, 34f, ControlPosition(0.16736837f, 0.5526316f, 1f, true), ControlPosition(0.18421054f, 0.5f, 1f, true)),
    PlayerControl("GAMECUBE", "r", "R", "INPUT", "R", "null", "button_r", 66f, 34f, ControlPosition(0.8326315f, 0.5526316f, 1f, true), ControlPosition(0.76315796f, 0.5f, 1f, true)),
    PlayerControl("GAMECUBE", "x", "X", "INPUT", "X", "null", "button_x", 48f, 48f, ControlPosition(0.78f, 0.66f, 1f, true), ControlPosition(0.76533663f, 0.64361596f, 1f, true)),
    PlayerControl("GAMECUBE", "y", "Y", "INPUT", "Y", "null", "button_y", 48f, 48f, ControlPosition(0.64f, 0.76f, 1f, true), ControlPosition(0.69931316f, 0.7535887f, 1f, true)),
    PlayerControl("GAMECUBE", "a", "A", "INPUT", "A", "null", "button_a", 48f, 48f, ControlPosition(0.92f, 0.76f, 1f, true), ControlPosition(0.83096224f, 0.7535887f, 1f, true)),
    PlayerControl("GAMECUBE", "b", "B", "INPUT", "B", "null", "button_b", 48f, 48f, ControlPosition(0.78f, 0.86f, 1f, true), ControlPosition(0.76533663f, 0.8440806f, 1f, true)),
    PlayerControl("GAMECUBE", "select", "Z", "INPUT", "R2", "null", "", 72f, 32f, ControlPosition(0.39f, 0.95f, 1f, true), ControlPosition(0.44736844f, 0.9157895f, 1f, true)),
    PlayerControl("GAMECUBE", "start", "START", "INPUT", "START", "null", "button_start", 72f, 32f, ControlPosition(0.62f, 0.95f, 1f, true), ControlPosition(0.5526316f, 0.9157895f, 1f, true)),
    PlayerControl("GAMECUBE", "stick-left", "Stick", "JOYSTICK", "LEFT_STICK", "null", "", 84f, 84f, ControlPosition(0.17f, 0.62f, 1f, true), ControlPosition(0.17f, 0.62f, 1.25f, true)),
    PlayerControl("GAMECUBE", "stick-right", "C-stick", "JOYSTICK", "RIGHT_STICK", "null", "", 84f, 84f, ControlPosition(0.61f, 0.6f, 1f, true), ControlPosition(0.61f, 0.6f, 1.25f, true)),
).let { controls ->
    // Every profile gets a screenshot button.
    controls + controls.map { it.profile }.distinct().map { profile ->
        PlayerControl(profile, "sys-capture", "Captura de pantalla", "SYSTEM_ACTION", "null", "CAPTURE", "emu_action_capture", 44f, 44f, ControlPosition(0.945f, 0.34f, 1f, true), ControlPosition(0.965f, 0.34f, 1f, true))
    }
}

/**
 * Moves the side-column system buttons to fixed rows, and returns every other control unchanged
 * through the early `return@map`. Only x and y are replaced in each orientation. copy keeps the
 * scale and the fourth ControlPosition value, so a button's scale and flag survive the move.
 * Actions that are not listed, such as AUTO, RECORD, REPLAY, FPS and the "null" text, keep the
 * coordinates from the raw table. Because each entry is mapped one to one, the order and size of
 * the list match originalPlayerControls.
 */
private val mappedPlayerControls = originalPlayerControls.map { control ->
    val rpgMaker = control.profile == "RPG_MAKER"
    // NDS and N3DS put SCREEN_MODE in left row 1, so their FULLSCREEN and STRETCH buttons move
    // down one row, to rows 2 and 3 instead of 1 and 2. RPG_MAKER puts KEYBOARD in left row 0,
    // which pushes PAUSE down to row 3 and moves CAPTURE to right row 0 instead of row 3.
    val twoScreen = control.profile == "NDS" || control.profile == "N3DS"
    // Row of the action in its side column; other controls keep their position.
    val position = when (control.action) {
        "PAUSE" -> if (rpgMaker) 3 else 0
        "FULLSCREEN" -> if (twoScreen) 2 else 1
        "STRETCH" -> if (twoScreen) 3 else 2
        "SAVE" -> 0
        "LOAD" -> 1
        "CAPTURE" -> if (rpgMaker) 0 else 3
        "KEYBOARD" -> 0
        "SCREEN_MODE" -> 1
        else -> null
    } ?: return@map control
    // SAVE, LOAD and CAPTURE go to the right column. Every other mapped action (PAUSE, FULLSCREEN,
    // STRETCH, KEYBOARD, SCREEN_MODE) goes to the left column. The right column's x is 0.915 in
    // portrait and 0.955 in landscape; the left column's is 0.085 and 0.045. Landscape therefore
    // keeps both columns closer to the edges. Adding a new action to the `when` above without
    // adding it here puts it on the left side.
    val right = control.action in setOf(
        "SAVE",
        "LOAD",
        "CAPTURE",
    )
    // Rows start at y 0.11 and are spaced 0.08 apart: row 0 gives 11/100 = 0.11, row 1 gives 0.19,
    // row 2 gives 0.27, and row 3 gives 35/100 = 0.35. The divisor is the Float literal 100f, so
    // the division is done in floating point; with an Int divisor, 27/100 would truncate to 0. The
    // same y is used for both orientations, so only x differs between portrait and landscape.
    val y = (11 + position * 8) / 100f
    control.copy(
        portrait = control.portrait.copy(x = if (right) 0.915f else 0.085f, y = y),
        landscape = control.landscape.copy(x = if (right) 0.955f else 0.045f, y = y),
    )
}

/**
 * Public default list: the remapped controls plus two extra SCREEN controls, "screen-top" and
 * "screen-bottom", for each of NDS and N3DS. These are added after the mapping pass, so they are
 * never repositioned and sit at the centre (0.5, 0.5) with scale 1 in both orientations. They do
 * not exist in originalPlayerControls. For them, usesDefaultControlPosition can only match the
 * position from this list, so moving them off the centre makes them non-default.
 */
val playerControls = mappedPlayerControls + listOf("NDS", "N3DS").flatMap { profile ->
    listOf(
        "screen-top" to "Pantalla superior",
        "screen-bottom" to "Pantalla inferior",
    ).map { (id, label) ->
        PlayerControl(profile, id, label, "SCREEN", "null", "null", "", 160f, 120f, ControlPosition(0.5f, 0.5f, 1f, true), ControlPosition(0.5f, 0.5f, 1f, true))
    }
}

/**
 * Set of every profile name found in playerControls. mutableSetOf returns a LinkedHashSet, so
 * names keep their first-appearance order: GAME_BOY first, then the table order through GAMECUBE,
 * for fifteen entries. The appended screenshot and split-screen controls reuse existing profile
 * names and add none.
 */
val stockPlayerProfiles = playerControls.mapTo(mutableSetOf()) { it.profile }

/**
 * Position match used for default detection. x and y may differ by less than 0.000001, so 0.5f and
 * 0.5000005f count as equal, while 0.5f and 0.5001f do not. Scale must be exactly equal, so 1f
 * never matches 1.25f. The fourth ControlPosition value is not compared at all, so two positions
 * that differ only in that flag still count as equal. The function is private to this file.
 */
private fun ControlPosition.equalTo(other: ControlPosition): Boolean =
    abs(x - other.x) < 0.000001f &&
        abs(y - other.y) < 0.000001f &&
        scale == other.scale

/**
 * Returns true when the control's current position in the chosen orientation matches the default
 * for the same profile and id, either in playerControls (the remapped layout) or in
 * originalPlayerControls (the raw table). For GAME_BOY "sys-pause", the remapped default is x
 * 0.085 (portrait) or 0.045 (landscape) at y 0.11. The raw default is y 0.04 with the table's own
 * x, and either one returns true. An unknown profile or id finds no match in either list and
 * returns false. Each lookup takes the first entry with that profile and id.
 */
fun usesDefaultControlPosition(control: PlayerControl, portrait: Boolean): Boolean {
    // Picks the portrait or landscape ControlPosition according to the outer `portrait` argument.
    // It is applied to the current, stock and original controls alike, so all three comparisons
    // use the same orientation.
    fun position(control: PlayerControl): ControlPosition =
        if (portrait) control.portrait else control.landscape

    // Position under test, taken from the control passed in, which may carry coordinates the user
    // has moved.
    val current = position(control)
    // Default from the public list, which reflects the side-column remapping and includes the
    // split-screen entries; it is null when the profile and id pair is absent.
    val stock = playerControls.firstOrNull { it.profile == control.profile && it.id == control.id }
    // Default from the raw table, before any remapping; it is null for controls added after the
    // mapping, such as "screen-top" and "screen-bottom".
    val original = originalPlayerControls.firstOrNull { it.profile == control.profile && it.id == control.id }
    // `&&` binds tighter than `||`, so this reads as (stock matches) or (original matches), and
    // each null check guards its own comparison. For controls the remapping left alone, both lists
    // hold the same position, so the two checks agree.
    return stock != null && current.equalTo(position(stock)) ||
        original != null && current.equalTo(position(original))
}
