/*
 * Passes a request to switch one tray of a session to the given image id straight to the session
 * owner.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.domain.SessionReference

internal class NativeMediaChanger(private val sessions: SessionOwner) {
  suspend operator fun invoke(reference: SessionReference, tray: String, imageId: String) {
    sessions.changeNativeMedia(reference, tray, imageId)
  }
}
