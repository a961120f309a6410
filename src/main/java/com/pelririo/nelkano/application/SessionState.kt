/*
 * Models a game session's lifecycle as a closed set of immutable states: no game, a game being
 * opened, a running session that carries all of its live data, or a game that could not be run.
 * Because the interface is sealed, a `when` over it can cover every case without an else branch.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameShader
import com.pelririo.nelkano.domain.NativeControlDescriptor
import com.pelririo.nelkano.domain.NativeOptionDescriptor
import com.pelririo.nelkano.domain.NativePlayerProfile
import com.pelririo.nelkano.domain.NativeResourceDescriptor
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.VideoFrame

sealed interface SessionState {
    /**
     * Carries no game, and as a data object it compares equal only to itself.
     */
    data object Idle : SessionState

    /**
     * Holds only the game, with no session reference yet.
     */
    data class Opening(
        val game: GameDescriptor,
    ) : SessionState

    /**
     * Only this state holds a SessionReference. Every field except game, session and paused has a
     * default, so `copy` can fill the rest in later and yields a new state instead of changing the
     * old one. Volume defaults to 70 and pauseAllowed to true.
     */
    data class Active(
        val game: GameDescriptor,
        val session: SessionReference,
        val paused: Boolean,
        val frame: VideoFrame? = null,
        val slots: List<Int> = emptyList(),
        val message: String? = null,
        val capabilities: Set<CoreCapability> = emptySet(),
        val volume: Int = 70,
        val presentation: PlayerPresentation? = null,
        val pauseAllowed: Boolean = true,
        val sharedConsolePlay: Boolean = false,
        val localLinkPlay: Boolean = false,
        val graphicsShaders: List<GameShader> = emptyList(),
        val frameNumber: Long = 0,
        val binding: CoreBinding? = null,
        val engineControls: List<NativeControlDescriptor> = emptyList(),
        val engineOptionDescriptors: List<NativeOptionDescriptor> = emptyList(),
        val engineOptions: Map<String, String> = emptyMap(),
        val engineResources: List<NativeResourceDescriptor> = emptyList(),
        val captureRevision: Long = 0,
        val keyboardKeys: Set<CoreKeyboardKey> = emptySet(),
        val keyboardEpoch: Long = 0,
        val touchKeyboardAvailable: Boolean = false,
        val supportsGameCubePads: Boolean = false,
        val nativePlayerProfile: NativePlayerProfile? = null,
    ) : SessionState

    /**
     * Keeps the game together with a reason text.
     */
    data class Unavailable(
        val game: GameDescriptor,
        val reason: String,
    ) : SessionState
}
