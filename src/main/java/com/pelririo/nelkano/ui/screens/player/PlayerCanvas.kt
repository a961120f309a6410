package com.pelririo.nelkano.ui.screens.player

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.NativePlayerProfile

val LocalTouchGameControlsVisible: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }
val LocalControllerOnly: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
val LocalEmulationSpeedVisibleByDefault: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Only a profile that is neither a stock key itself nor built on a non-stock template counts as
 * declared; anything else yields null.
 */
private fun SessionState.Active.declaredPlayerProfile(): NativePlayerProfile? =
    nativePlayerProfile?.takeUnless { it.key in stockPlayerProfiles || it.template !in stockPlayerProfiles }

fun usesGenericEngineControls(active: SessionState.Active?): Boolean {
    val session = active ?: return false
    // Generic controls apply only to externally bound sessions; a null binding counts as not
    // external.
    if (session.binding?.external != true) return false
    // Without any legacy-mapped control the generic layout is always used.
    if (session.engineControls.all { it.legacyKey == null }) return true
    // With legacy-mapped controls, the generic layout is used only when no declared profile exists
    // and the system is not one of the known names.
    return session.declaredPlayerProfile() == null &&
        session.game.systemId !in GameSystems.names
}

/**
 * Any system not listed, including unknown ids, falls back to "NES".
 */
fun playerProfile(system: String): String =
    when (system) {
        "ps1" -> "PS1"
        "psp" -> "PSP"
        "3ds" -> "N3DS"
        "nds" -> "NDS"
        "switch" -> "SWITCH"
        "gamecube" -> "GAMECUBE"
        "gb", "gbc" -> "GAME_BOY"
        "gba" -> "GBA"
        "gg" -> "GAME_GEAR"
        "sms" -> "MASTER_SYSTEM"
        "md" -> "MEGADRIVE"
        "ngp" -> "NEO_GEO_POCKET"
        "chip8" -> "CHIP8"
        "rpgmaker" -> "RPG_MAKER"
        "snes" -> "NDS"
        else -> "NES"
    }

/**
 * Returns null for unmapped inputs and for a "CHIP8_" suffix that is not valid hex, e.g. "CHIP8_A"
 * gives 10.
 */
fun controlKey(input: String): Int? {
    // "CHIP8_<hex>" inputs map straight to the hex keypad value.
    input.removePrefix("CHIP8_").takeIf { input.startsWith("CHIP8_") }?.let { return it.toIntOrNull(16) }
    // Several aliases share one code, so "A", "CIRCLE" and "TWO" all give 20.
    return when (input) {
        "A", "CIRCLE" -> 20
        "B", "CROSS", "ONE" -> 21
        "START", "OPTION" -> 27
        "SELECT" -> 26
        "UP" -> 16
        "DOWN" -> 17
        "LEFT" -> 18
        "RIGHT" -> 19
        "TWO" -> 20
        "C" -> 28
        "L", "L1" -> 24
        "R", "R1" -> 25
        "L2" -> 29
        "R2" -> 30
        "X", "SQUARE" -> 22
        "Y", "TRIANGLE" -> 23
        else -> null
    }
}
