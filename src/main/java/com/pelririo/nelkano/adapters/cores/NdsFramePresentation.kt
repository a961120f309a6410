/*
 * Keeps the last two-screen ARGB picture and refreshes it through native copy callbacks. While
 * advancing with a cached picture, it copies only if the screens changed. In every other case,
 * such as the first frame, after invalidate or when not advancing, it does a full copy with the
 * renderer paused and fails if no frame is available.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen

internal class NdsFramePresentation(
    private val copyFrames: (IntArray, IntArray) -> Boolean,
    private val copyFramesIfChanged: (IntArray, IntArray) -> Boolean,
    private val setRendererActive: (Boolean) -> Unit,
) {
  private var picture: VideoFrame? = null
  private var workingTop: IntArray? = null
  private var workingBottom: IntArray? = null

  fun invalidate() { picture = null }

  fun frame(
      advance: Boolean,
      pcm: ByteArray,
      sampleRate: Int,
      emulatedNanos: Long,
  ): VideoFrame {
    // One 256x192 ARGB buffer per screen.
    val top = workingTop ?: IntArray(49152).also { workingTop = it }
    val bottom = workingBottom ?: IntArray(49152).also { workingBottom = it }
    // The renderer is reactivated in finally, even when the full copy fails.
    val changed = if (advance && picture != null) {
      copyFramesIfChanged(top, bottom)
    } else {
      setRendererActive(false)
      try {
        check(copyFrames(top, bottom)) { "NDS frame unavailable" }
      } finally {
        setRendererActive(true)
      }
      true
    }
    if (changed) {
      picture = VideoFrame(
          width = 256,
          height = 384,
          screens = listOf(
              VideoScreen(256, 192, top),
              VideoScreen(256, 192, bottom),
          ))
      // The buffers now belong to the cached picture, so the next change allocates new arrays
      // instead of writing into screens that were already returned.
      workingTop = null
      workingBottom = null
    }
    val current = checkNotNull(picture)
    // Advancing frames carry no combined ARGB, while non-advancing ones take it from
    // combinedArgbOrNull.
    return current.copy(
        argb = if (advance) null else current.combinedArgbOrNull(),
        pcm = pcm,
        sampleRate = sampleRate,
        emulatedNanos = emulatedNanos,
    )
  }
}
