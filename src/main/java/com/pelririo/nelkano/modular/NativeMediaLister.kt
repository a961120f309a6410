/*
 * Returns a session's native media slots exactly as the session owner reports them, without
 * filtering or caching.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.domain.NativeMediaSlot
import com.pelririo.nelkano.domain.SessionReference

internal class NativeMediaLister(private val sessions: SessionOwner) {
  suspend operator fun invoke(reference: SessionReference): List<NativeMediaSlot> {
    return sessions.nativeMedia(reference)
  }
}
