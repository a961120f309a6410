package com.pelririo.nelkano.adapters.cores

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlin.jvm.internal.Ref

/**
 * Opens one core session and closes the created backend if constructing the session fails.
 */
internal fun openThreadedCoreSession(
  create: () -> EngineBackend,
  pendingEngine: Ref.ObjectRef<EngineBackend?>,
  thread: ExecutorCoroutineDispatcher,
  persist: suspend (ByteArray) -> Unit,
  dispatcher: ExecutorCoroutineDispatcher?,
): ThreadedCoreSession {
  val engine = create()
  // The engine is published before construction so a caller can still find and close it if this
  // call is abandoned; it is cleared again only on failure.
  pendingEngine.element = engine
  try {
    return ThreadedCoreSession(engine, thread, persist, dispatcher == null)
  } catch (e: Throwable) {
    // A failing close must not hide the original construction error.
    try {
      engine.close()
    } catch (closeError: Throwable) {
      // Adding an exception as suppressed to itself throws, so a close that rethrows the same
      // error is skipped.
      if (closeError !== e) {
        e.addSuppressed(closeError)
      }
    }
    // Cleared after closing so the caller never closes this engine a second time.
    pendingEngine.element = null
    throw e
  }
}
