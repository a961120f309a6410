/*
 * Bridges module document import and export to an Android picker UI. Each public call goes through
 * transfer, which creates a Request, records it as pending under the guard lock, hands it over the
 * channel, and waits up to two minutes for a Uri. The UI side collects requests, calls launched
 * before opening the picker and calls selected with the result. cancel and cancelAll complete a
 * waiting request with null and set revoked so that running copy loops stop. A second transfer
 * started while one is pending or outstanding fails its busy check, and the chosen content Uri is
 * read or written on Dispatchers.IO.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.net.Uri
import com.pelririo.nelkano.domain.ModuleDocumentExchange
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Module document import/export bridge for Android.
 *  Requests are delivered one at a time through [requests]; only one picker
 *  request may be pending or outstanding at once. */
class AndroidModuleDocuments(private val context: Context) : ModuleDocumentExchange {
  /**
   * result is completed once, with the chosen Uri or with null. revoked is volatile because it is
   * written under the lock but read without it from copy loops on IO threads.
   */
  data class Request(
    val owner: String,
    val name: String,
    val mimeType: String,
    val export: Boolean,
    internal val result: CompletableDeferred<Uri?> = CompletableDeferred(),
  ) { @Volatile internal var revoked = false }

  /**
   * With rendezvous capacity, send suspends until a collector takes the request, so the two-minute
   * timeout also expires when nothing collects.
   */
  private val channel = Channel<Request>(Channel.RENDEZVOUS)
  val requests: Flow<Request> = channel.receiveAsFlow()
  private val guard = Any()
  override val available: Boolean = true
  /**
   * pending lasts from the start of transfer until it returns; outstanding lasts from launched
   * until selected or cancelAll.
   */
  private var pending: Request? = null; private var outstanding: Request? = null
  fun pendingRequest(): Request? = synchronized(guard) { pending }
  fun outstandingRequest(): Request? = synchronized(guard) { outstanding }

  /** Marks an emitted request in flight; false means it was replaced/cancelled first. */
  fun launched(request: Request): Boolean = synchronized(guard) {
    // A request that timed out or was cancelled before the UI reached it is no longer pending or
    // is revoked, so it is not launched.
    if (pending !== request || request.revoked) return false
    check(outstanding === null) { "document-picker-busy" }
    outstanding = request; true
  }

  /**
   * outstanding is cleared even for a stale request, so a late picker result still frees the slot;
   * complete has no effect if cancel already completed the result.
   */
  fun selected(request: Request, uri: Uri?) = synchronized(guard) {
    if (outstanding === request) outstanding = null
    // Complete only if this request is still current.
    if (pending === request) request.result.complete(uri)
  }

  fun cancelAll() = synchronized(guard) {
    pending?.let { it.revoked = true; it.result.complete(null) }
    // A request the picker has already launched is revoked as well.
    outstanding?.revoked = true
    outstanding = null
  }

  /**
   * Only a pending request from the same owner is cancelled; outstanding is left set until
   * selected or cancelAll clears it.
   */
  override fun cancel(owner: String) {
    synchronized(guard) {
      pending?.takeIf { it.owner == owner }?.let { it.revoked = true; it.result.complete(null) }
    }
  }

  private suspend fun <T> transfer(
    owner: String,
    name: String,
    mimeType: String,
    export: Boolean,
    action: suspend (Request, Uri) -> T,
  ): T? {
    val request = Request(owner, name, mimeType, export)
    synchronized(guard) { check(pending === null && outstanding === null) { "document-picker-busy" }; pending = request }
    try {
      // The timeout covers both picker launch delay and user selection.
      val uri = withTimeoutOrNull(120_000L) {
        channel.send(request)
        request.result.await()
      }
      // revoked is checked again because a cancel can arrive after the result has already been
      // completed with a Uri.
      if (uri == null || request.revoked) return null
      // Any scheme other than content, such as file, fails with IllegalArgumentException.
      require(uri.scheme == "content") { "document-selection-required" }
      return withContext(Dispatchers.IO) {
        if (request.revoked) null else action(request, uri)
      }
    } finally {
      // The identity check keeps a newer request in pending from being cleared by this one.
      synchronized(guard) { if (pending === request) pending = null }
    }
  }

  override suspend fun pick(owner: String, name: String, mimeType: String): ByteArray? =
    transfer(owner, name, mimeType, false) { _, uri ->
      context.contentResolver.openInputStream(uri)?.use { it.readBounded(1_048_576) }
        ?: error("document-read-failed")
    }

  override suspend fun pickGame(owner: String, name: String): ResourceRef? =
    transfer(owner, name, "*/*", false) { _, uri -> ResourceRef(uri.toString()) }

  override suspend fun pickResource(owner: String, name: String, mimeType: String, maxBytes: Long): ResourceRef? {
    // The upper bound is 2^36 bytes, which is 64 GiB.
    require(maxBytes in 1..68_719_476_736L)
    return transfer(owner, name, mimeType, false) { request, uri ->
      val destination = File.createTempFile("engine-resource-", ".part", context.cacheDir)
      try {
        context.contentResolver.openInputStream(uri)?.use { input ->
          destination.outputStream().use { output ->
            var copied = 0L; val buffer = ByteArray(64 * 1024)
            while (true) {
              currentCoroutineContext().ensureActive()
              check(!request.revoked) { "module-revoked" }
              val n = input.read(buffer).takeIf { it >= 0 } ?: break
              copied += n
              // The limit is checked before each write. For example, with maxBytes 100000 and a
              // full second read, copied becomes 131072, so the require fails and the file is
              // deleted.
              require(copied <= maxBytes) { "engine-resource-too-large" }
              output.write(buffer, 0, n)
            }
            require(copied > 0) { "engine-resource-empty" }
          }
        } ?: error("document-read-failed")
        ResourceRef(destination.absolutePath)
      } catch (throwable: Throwable) { destination.delete(); throw throwable }
    }
  }

  override suspend fun export(owner: String, name: String, mimeType: String, bytes: ByteArray): Boolean {
    require(bytes.size <= 1_048_576)
    return transfer(owner, name, mimeType, true) { request, uri ->
      check(!request.revoked) { "module-revoked" }
      // Mode "wt" truncates any existing content before writing.
      context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
        ?: error("document-write-failed")
      true
    } ?: false
  }

  override suspend fun exportResource(owner: String, name: String, mimeType: String, resource: ResourceRef): Boolean =
    transfer(owner, name, mimeType, true) { request, uri ->
      FileInputStream(File(resource.value)).use { input ->
        val output = context.contentResolver.openOutputStream(uri, "wt")
          ?: error("document-write-failed")
        output.use { stream ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            currentCoroutineContext().ensureActive()
            check(!request.revoked) { "module-revoked" }
            val n = input.read(buffer).takeIf { it >= 0 } ?: break
            stream.write(buffer, 0, n)
          }
        }
      }
      true
    } ?: false
}
