package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.FrameBudget
import com.pelririo.nelkano.domain.VideoFrame
import kotlin.jvm.internal.Ref

/** Executes one core frame, recording when it was entered and when the engine call started and ended. */
internal fun ThreadedCoreSession.frameOnce(
  entered: Ref.LongRef,
  engineStarted: Ref.LongRef,
  engineEnded: Ref.LongRef,
  budget: FrameBudget,
): VideoFrame {
  // Taken before the closed check, so the gap to engineStarted covers that check.
  entered.element = System.nanoTime()
  check(!closed)
  engineStarted.element = System.nanoTime()
  try {
    return engine.frame(advance = !paused, budget = budget)
  } finally {
    // Set in finally so the end time is recorded even when the engine call throws.
    engineEnded.element = System.nanoTime()
  }
}
