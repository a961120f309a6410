package com.pelririo.nelkano.adapters.cores

import java.io.File

/**
 * Carries either a file-based library with its worker beside it, or a package identity, depending
 * on how the engine was installed.
 */
data class NativeEngineEndpoint(
  val coreId: String,
  val owner: String,
  val releaseCode: Long,
  val systemIds: Set<String>,
  val name: String,
  val contractSha256: String,
  val worker: File? = null,
  val library: File? = null,
  val packageId: String? = null,
  val service: String? = null,
  val certificateSha256: String? = null,
  val artifactSha256: String? = null,
  val hostWorker: Boolean = false,
)
