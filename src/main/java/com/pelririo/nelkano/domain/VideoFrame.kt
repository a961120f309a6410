/*
 * Describes one emulated frame, covering its video, audio, prompts and timing, and gives a way to
 * get one ARGB pixel array for the whole frame. A full-frame argb buffer is used when present.
 * Otherwise two full-width screens stacked vertically are joined, top then bottom. Both pixel
 * methods share the stacked-screens check.
 */
package com.pelririo.nelkano.domain

data class VideoFrame(
    val width: Int,
    val height: Int,
    val pixels: List<Boolean> = emptyList(),
    val beep: Boolean = false,
    val argb: IntArray? = null,
    val pcm: ByteArray = EmptyPcm,
    val sampleRate: Int = 44_100,
    val channels: Int = 2,
    val screens: List<VideoScreen> = emptyList(),
    val sounds: List<SoundPlayback> = emptyList(),
    val surface: SurfaceReference? = null,
    val canSave: Boolean = true,
    val prompt: RuntimePrompt? = null,
    val movie: RuntimeMovie? = null,
    val emulationSpeedPercent: Double? = null,
    val frameDurationNanos: Long = DEFAULT_FRAME_DURATION_NANOS,
    val emulatedNanos: Long? = null,
    val displayRegisters: Map<Int, Int> = emptyMap(),
    val frameNumber: Long? = null,
    val speedEmulatedNanos: Long? = null,
    val requestedCameraPorts: Set<String> = emptySet(),
) {
    /**
     * Sizes are multiplied as Long so the product cannot overflow Int; a 256x384 frame needs
     * 98,304 argb pixels or two 256x192 screens.
     */
    fun hasCompleteArgb(): Boolean =
        width > 0 &&
            height > 0 &&
            (argb?.size?.toLong() == width.toLong() * height ||
                hasStackedScreens())

    /**
     * An empty argb array falls through to the stacked screens; null means neither source is
     * usable.
     */
    fun combinedArgbOrNull(): IntArray? =
        argb?.takeIf { it.isNotEmpty() }
            ?: if (hasStackedScreens()) {
                screens[0].argb + screens[1].argb
            } else {
                null
            }

    // True when exactly two full-width screens stack vertically to fill the frame.
    private fun hasStackedScreens(): Boolean =
        screens.size == 2 &&
            width > 0 &&
            height > 0 &&
            screens[0].width == width &&
            screens[1].width == width &&
            screens[0].height > 0 &&
            screens[1].height > 0 &&
            screens[0].height.toLong() + screens[1].height == height.toLong() &&
            screens[0].argb.size.toLong() == width.toLong() * screens[0].height &&
            screens[1].argb.size.toLong() == width.toLong() * screens[1].height
}
