/*
 * Prepares the native engines that an owner's manifest declares, then registers them in the core
 * registry, or releases them all. prepareInternal checks the declared capabilities and resolves
 * descriptors for the target. Downloadable artifacts are fetched first. Archives are then
 * extracted into a cache folder named by their sha256 and sealed, and the entrypoint and worker
 * files are checked. Each result goes to preparePlatform before registration. A per-owner
 * generation counter, locked by both prepareInternal and release, makes an install fail if release
 * ran after the install began.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class NativeEngineModules(
    private val target: String,
    root: File,
    private val registry: CoreRegistry,
    private val preparePlatform: suspend (NativeEngineDescriptor, Boolean) -> Boolean,
    private val closeOwner: suspend (String) -> Unit,
) : NativeModuleArtifactPort {
    /**
     * Only the parent path is canonicalized, so if root is itself a link, its canonical form
     * differs and the check in prepareInternal rejects it.
     */
    private val root = File(requireNotNull(root.absoluteFile.parentFile).canonicalFile, root.name)
    /**
     * Defaults to true unless the system property says otherwise; the secondary constructor
     * overrides it.
     */
    private var downloadsEnabled = System.getProperty("nelkano.downloadedEngines", "true") .toBoolean()
    // Per-owner generation; release bumps it so installs still in flight are rejected.
    private val generations = ConcurrentHashMap<String, AtomicLong>()

    constructor(
        target: String,
        root: File,
        registry: CoreRegistry,
        preparePlatform: suspend (NativeEngineDescriptor, Boolean) -> Boolean,
        closeOwner: suspend (String) -> Unit,
        downloadsEnabled: Boolean,
    ) : this(target, root, registry, preparePlatform, closeOwner) { this.downloadsEnabled = downloadsEnabled }

    override suspend fun prepare(owner: String, manifest: JsonObject, artifacts: Map<String, File>) =
        prepareInternal(owner, manifest, artifacts, requestInstall = true)

    override suspend fun resume(owner: String, manifest: JsonObject, artifacts: Map<String, File>) =
        prepareInternal(owner, manifest, artifacts, requestInstall = false)

    private suspend fun prepareInternal(
        owner: String,
        manifest: JsonObject,
        artifacts: Map<String, File>,
        requestInstall: Boolean
    ): Boolean {
        // The generation is captured once here and compared again before each platform call and
        // before registration.
        val generation = generations.getOrPut(owner) { AtomicLong() }.get()
        // A manifest with no engines, or an empty list, succeeds without any capability checks.
        val engines = manifest["nativeEngines"]?.jsonArray ?: return true
        if (engines.isEmpty()) return true
        // getValue throws if "capabilities" is absent.
        val capabilities = manifest.getValue("capabilities").jsonArray.map { it.jsonPrimitive.content }.toSet()
        require("native.execute" in capabilities) { "native-execution-consent-required" }
        val descriptors = NativeEngineManifest.descriptors(owner, manifest, target, artifacts)
        require(descriptors.isNotEmpty()) { "native-target-unavailable" }
        require(root.canonicalFile == root) { "native-engine-root-link" }
        val resolved = descriptors.map { descriptor ->
            require(downloadsEnabled || descriptor.artifact.download == null && descriptor.artifact.runtime != "host-worker-v1") { "downloaded-engines-disabled" }
            if (descriptor.artifact.download != null) {
                require("network.external" in capabilities) { "native-download-network-consent" }
                NativeEngineDownloads(File(root, "downloads")).prepare(descriptor)
            } else descriptor
        }
        val prepared = resolved.map { descriptor ->
            require(descriptor.renderApis.all { api -> api == "cpu" } || "native.gpu" in capabilities) { "native-gpu-consent-required" }
            // On android- targets the descriptor is used unchanged unless its runtime is
            // host-worker-v1, so nothing is extracted.
            if (target.startsWith("android-") && descriptor.artifact.runtime != "host-worker-v1") descriptor
            else withContext(Dispatchers.IO) {
            val archive = File(descriptor.artifact.resource.value)
            val installed = File(root, descriptor.artifact.sha256)
            // The seal file marks a finished extraction, so a later prepare for the same sha256
            // reuses the folder.
            val seal = File(installed, ".verified-native-artifact")
            if (!seal.isFile) {
                root.mkdirs()
                // Extraction goes to a uniquely named staging folder and is renamed into place. A
                // failed rename is accepted only if another install has already written the seal.
                // Leftover staging is deleted in every case.
                val staging = File(root, "${descriptor.artifact.sha256}-${UUID.randomUUID()}")
                try { NativeArtifactZip.extract(archive, staging); File(staging, ".verified-native-artifact").writeText(descriptor.artifact.sha256)
                    if (!staging.renameTo(installed) && !seal.isFile) throw IllegalStateException("native-artifact-commit-failed")
                } finally { if (staging.exists()) { check(staging.canonicalFile.parentFile == root.canonicalFile) { "native-staging-path" }; staging.deleteRecursively() } }
            }
            // The seal must hold exactly this sha256, or the cached folder is refused.
            require(seal.readText() == descriptor.artifact.sha256) { "native-artifact-cache-integrity" }
            val entrypoint = descriptor.artifact.entryPoint
            // The entrypoint must be a single name at the artifact root, with no separators.
            require(entrypoint.matches(Regex("[a-zA-Z0-9_.-]+")) && entrypoint != "." && entrypoint != "..") { "native-entrypoint-must-be-at-artifact-root" }
            val library = File(installed, entrypoint).canonicalFile
            require(library.toPath().startsWith(installed.canonicalFile.toPath()) && library.isFile) { "native-entrypoint-missing" }
            val worker = File(installed, if (target.startsWith("windows-")) "nk-engine-worker.exe" else "nk-engine-worker")
            require(target.startsWith("android-") || worker.isFile) { "native-worker-missing" }
            // Only the owner gets execute permission; Windows and Android skip this step.
            check(target.startsWith("android-") || target.startsWith("windows-") || worker.setExecutable(true, true)) { "native-worker-executable" }
            require(library.setReadOnly()) { "native-library-readonly" }
            descriptor.copy(artifact = descriptor.artifact.copy(resource=ResourceRef(library.absolutePath)))
        } }
        // If any preparePlatform call returns false, the method returns false before anything is
        // registered.
        prepared.forEach { check(generations.getOrPut(owner) { AtomicLong() }.get() == generation) { "native-install-revoked" }; if (!preparePlatform(it, requestInstall)) return false }
        // This locks the same AtomicLong as release, so registration cannot overlap a release. If
        // registering fails, all of the owner's entries are released.
        generations.getOrPut(owner) { AtomicLong() }.let { current -> synchronized(current) {
            check(current.get() == generation) { "native-install-revoked" }
            try { prepared.forEach { registry.register(owner, it) } } catch (error: Throwable) { registry.release(owner); throw error }
        } }
        return true
    }

    override suspend fun release(owner: String, uninstall: Boolean) {
        val generation = generations.getOrPut(owner) { AtomicLong() }
        // The generation is bumped before registry.release, so installs still in flight fail their
        // checks. closeOwner runs outside the lock.
        synchronized(generation) { generation.incrementAndGet(); registry.release(owner) }; closeOwner(owner)
    }
}
