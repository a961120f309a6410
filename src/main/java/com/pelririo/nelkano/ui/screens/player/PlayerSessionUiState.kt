/*
 * Turns each SessionState given to update into three Compose states: the session state, a speed
 * reading and a bitmap frame. When the active game's system is in the surface or bitmap set and
 * its frame fits that mode, the published state loses its pixel, audio and counter data. Speed,
 * plus the whole frame for bitmap systems, then goes to the side states. Otherwise the source
 * passes through unchanged and both side states are null.
 */
package com.pelririo.nelkano.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.staticCompositionLocalOf
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import kotlin.math.roundToLong

/** Session state for the player UI, with the emulation speed and bitmap frames held in separate states. */
class PlayerSessionUiState(
    initial: SessionState,
    surfaceSystems: Set<String>,
    bitmapSystems: Set<String> = emptySet(),
) {
    private val surfaces: Set<String> = surfaceSystems.toSet()
    private val bitmaps: Set<String> = bitmapSystems.toSet()

    private val mutableState = mutableStateOf(initial)
    private val mutableSpeed = mutableStateOf<PlayerSpeed?>(null)
    private val mutableBitmap = mutableStateOf<PlayerBitmapFrame?>(null)

    val state: State<SessionState> = mutableState
    val speed: State<PlayerSpeed?> = mutableSpeed
    val bitmap: State<PlayerBitmapFrame?> = mutableBitmap

    /**
     * This runs after the three mutable states above are initialised, and update writes to them,
     * so it must stay below them.
     */
    init {
        update(initial)
    }

    fun update(source: SessionState) {
        val active = source as? SessionState.Active
        val frame = active?.frame
        // An external binding makes systemId null, which is in neither set, so such sessions pass
        // through unchanged.
        val systemId = active.takeUnless { it?.binding?.external == true }?.game?.systemId
        val surfaceOnly = systemId in surfaces &&
            frame?.surface != null &&
            frame.argb?.isNotEmpty() != true &&
            frame.pixels.isEmpty() &&
            frame.screens.all { it.argb.isEmpty() }
        val bitmapOnly = systemId in bitmaps &&
            frame != null &&
            frame.surface == null &&
            frame.hasCompleteArgb()

        // Pixel data, speed and frame counters are dropped from the published session state.
        val activeState = if (active == null || frame == null || !surfaceOnly && !bitmapOnly) {
            source
        } else {
            active.copy(
                frame = frame.copy(
                    pixels = emptyList(),
                    argb = EmptyArgb,
                    pcm = EmptyPcm,
                    screens = frame.screens
                        .map { it.copy(argb = EmptyArgb) },
                    emulationSpeedPercent = null,
                    frameNumber = null,
                ),
                frameNumber = 0L,
            )
        }
        val nextSpeed = if (active == null || frame == null || !surfaceOnly && !bitmapOnly) {
            null
        } else {
            // Paused, NaN, infinite or negative readings give a null tenths, but a PlayerSpeed is
            // still published; 99.96 percent gives 999.6, rounded to 1000 tenths.
            val value = frame.emulationSpeedPercent
                ?.takeIf { !active.paused && it.isFinite() && it >= 0.0 }
            PlayerSpeed(active.session, value?.let { (it * 10.0).roundToLong() })
        }
        val nextBitmap = if (active == null || frame == null || !bitmapOnly) {
            null
        } else {
            // The stripped state carries frameNumber 0, so the frame's counter, or the session's
            // when that is null, reaches readers only here.
            PlayerBitmapFrame(
                active.session,
                frame,
                frame.frameNumber ?: active.frameNumber,
            )
        }

        // One snapshot applies all three writes together, so readers never see a stripped state
        // beside a stale speed or bitmap.
        Snapshot.withMutableSnapshot {
            mutableState.value = activeState
            mutableSpeed.value = nextSpeed
            mutableBitmap.value = nextBitmap
        }
    }

    private companion object {
        val EmptyArgb = IntArray(0)
        val EmptyPcm = ByteArray(0)
    }
}

val LocalPlayerSpeedState = staticCompositionLocalOf<State<PlayerSpeed?>?> { null }

val LocalPlayerBitmapState = staticCompositionLocalOf<State<PlayerBitmapFrame?>?> { null }
