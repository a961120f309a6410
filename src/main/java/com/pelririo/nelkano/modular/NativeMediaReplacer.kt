/*
 * Lets the user pick a disk file and loads its bytes into one tray of a session. The shared
 * diskSelection slot holds the pending deferred, so only one pick can be open at a time. The
 * coroutine suspends until that deferred gets a Uri or null.
 */
package com.pelririo.nelkano.modular

import android.net.Uri

import androidx.activity.result.ActivityResultLauncher

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.domain.SessionReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NativeMediaReplacer(
  private val diskSelection: Ref.ObjectRef<CompletableDeferred<Uri?>?>,
  private val diskPicker: ActivityResultLauncher<Array<String>>,
  private val sessions: SessionOwner,
  private val activity: MainActivity
) {
  suspend operator fun invoke(reference: SessionReference, tray: String): Boolean {
    // A second call while one is pending throws IllegalStateException instead of replacing the
    // open deferred.
    check(diskSelection.element == null) { "Ya hay una selección de disco abierta" }
    val selected = CompletableDeferred<Uri?>()
    diskSelection.element = selected
    try {
      diskPicker.launch(arrayOf("*/*"))
      // A null Uri returns false and leaves the session unchanged, and the finally block still
      // clears the slot.
      val uri = selected.await() ?: return false
      // Reading is blocking stream I/O, so it runs on the IO dispatcher.
      val bytes = withContext(Dispatchers.IO) { DiskImageReader(activity, uri)() }
      sessions.replaceNativeMedia(reference, tray, bytes)
      return true
    } finally {
      // Only clear the pending selection if it is still the one opened here
      if (diskSelection.element === selected) diskSelection.element = null
    }
  }
}
