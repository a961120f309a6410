/*
 * Turns an engine descriptor into a NativeEngineEndpoint and manages per-run scratch directories
 * under a ".native-workers" folder. A descriptor without a package id gets a local library, and a
 * worker executable is looked for next to it. createNativeEngineScratch makes a UUID-named
 * directory, which removeNativeEngineScratch checks before deleting it recursively. The parent
 * folder is removed once it is empty.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.NativeSystemDescriptor
import java.io.File
import java.util.UUID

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

fun installedNativeEngineEndpoint(engine: NativeEngineDescriptor): NativeEngineEndpoint {
  val artifact = engine.artifact
  /**
   * Library is null whenever packageId is set; otherwise the "file:" prefix is stripped and the
   * path canonicalized.
   */
  val library =
    artifact.resource.value
      .removePrefix("file:")
      .let(::File)
      .takeIf { artifact.packageId == null }
      ?.canonicalFile
  /**
   * Worker sits beside the library, e.g. target "windows-x64" gives "nk-engine-worker.exe".
   */
  val worker =
    library
      ?.parentFile
      ?.let {
        File(
          it,
          when {
            artifact.target.startsWith("windows-") -> "nk-engine-worker.exe"
            else -> "nk-engine-worker"
          },
        )
      }
  return NativeEngineEndpoint(
    coreId = engine.id,
    owner = engine.id.substringBefore('/'),
    releaseCode = engine.releaseCode,
    systemIds = engine.systems.map(NativeSystemDescriptor::id).toSet(),
    name = engine.name,
    contractSha256 = engine.contractSha256,
    worker = worker,
    library = library,
    packageId = artifact.packageId,
    service = artifact.service,
    certificateSha256 = artifact.certificateSha256,
    artifactSha256 = artifact.sha256,
    hostWorker = artifact.runtime == "host-worker-v1",
  )
}

fun createNativeEngineScratch(parent: File): File {
  val root = File(parent.canonicalFile, ".native-workers")
  // Fails when the folder path resolves elsewhere through a symbolic link.
  require(root.canonicalFile == root.absoluteFile) { "native-scratch-path" }
  check(root.isDirectory || root.mkdirs()) { "native-scratch-directory" }
  val directory = File(root, UUID.randomUUID().toString())
  check(directory.mkdir()) { "native-scratch-create" }
  return directory
}

fun removeNativeEngineScratch(directory: File) {
  val parent = requireNotNull(directory.parentFile) { "native-scratch-path" }.canonicalFile
  require(parent.name == ".native-workers") { "native-scratch-path" }
  // Matches the 36-character UUID string form that createNativeEngineScratch uses.
  require(Regex("[a-f0-9-]{36}").matches(directory.name)) {
    "native-scratch-path"
  }
  // Comparing canonical parents keeps a linked directory from redirecting the deletion.
  require(directory.canonicalFile.parentFile == parent) { "native-scratch-path" }
  removeScratchEntry(directory)
  // The parent is deleted only when it can be listed and has no entries left.
  parent.listFiles()?.takeIf(Array<File>::isEmpty)?.let { parent.delete() }
}

private fun removeScratchEntry(entry: File) {
  // Only descend into real directories, never through symbolic links
  if (entry.canonicalFile == entry.absoluteFile && entry.isDirectory) {
    entry.listFiles().orEmpty().forEach(::removeScratchEntry)
  }
  entry.delete()
}

/**
 * Yields an empty list when the artifact has no downloaded resource.
 */
fun nativeEngineRuntimeResources(engine: NativeEngineDescriptor): List<NativeEngineResource> =
  engine.artifact
    .downloadedResource
    ?.let { listOf(NativeEngineResource("engine/core", File(it.value))) }
    .orEmpty()
