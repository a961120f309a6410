/*
 * Keeps a library of RTP resource versions on disk, each in versions/<64-hex identity>, with
 * current.json naming the published one. import copies a ZIP into a temporary stage under .imports
 * and extracts it. Then, inside withClosedSession and an exclusive lock on .catalogue.lock, it
 * moves the payload into versions and replaces current.json. acquireForSession takes the same lock
 * in shared mode just long enough to read current.json and pin that version with a shared lease on
 * its .lease file, and that lease outlives the catalogue lock. Cleanup deletes only versions whose
 * lease can be taken exclusively, and observers follow all this through state.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.ResourceRef
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Accepts exactly 64 lowercase hex characters, so an identity read from JSON cannot contain
 * separators or "..", and cleanup only considers directories with such names.
 */
private val rtpVersionPattern = Regex("[a-f0-9]{64}")

/**
 * Turns failures into user-facing messages that keep the original as cause. Branch order matters:
 * RtpCatalogueBusy is an IOException, so it is matched before the IOException branch and reaches
 * the caller unchanged, as cancellation does.
 */
private fun rtpImportFailure(failure: Exception): Exception = when (failure) {
    is CancellationException, is RtpCatalogueBusy -> failure
    is SecurityException -> IOException("No se pudo leer el ZIP seleccionado. Vuelve a seleccionarlo.", failure)
    is IOException -> IOException("No se pudieron leer o guardar los recursos RTP. Comprueba el archivo y el espacio disponible.", failure)
    is IllegalStateException if failure.message == "transfer-session-active" ->
        IllegalStateException("Cierra el juego antes de actualizar los recursos RTP.", failure)
    else -> failure
}

/**
 * The default publishManifest. The atomic rename lets readers of target see either the old or the
 * new file; where the file system cannot do that, a plain replacing move is used, without that
 * guarantee.
 */
private fun replaceRtpFile(source: File, target: File) {
    require(!Files.isSymbolicLink(target.toPath())) { "Ruta de recursos RTP no válida" }
    try {
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Deletes [target] and, if it is a real directory, everything beneath it. Refuses to touch
 * anything that is not strictly inside [authority]; symbolic links are removed, not followed.
 */
@Throws(IOException::class)
fun removeOwnedRtpTree(
    target: Path,
    authority: Path
) {
    // Resolving the authority follows links, so recursive calls pass this real root back in and
    // every comparison is against the same real path.
    val root = authority.toRealPath()
    val item = target.toAbsolutePath().normalize()
    // The check is lexical on the normalized path, so ".." segments collapse first: root/a/../..
    // normalizes to the parent of root and is rejected.
    require(item != root && item.startsWith(root)) { "La limpieza RTP salió de su directorio" }
    if (!Files.exists(item, LinkOption.NOFOLLOW_LINKS)) return
    // A dangling link makes toRealPath throw NoSuchFileException; the resulting null differs from
    // item and sends it to the plain delete below.
    val real = try {
        item.toRealPath()
    } catch (_: NoSuchFileException) {
        null
    }
    // When item is a symbolic link its real path differs, so only the link entry is deleted and
    // its target is left alone.
    if (real != item) {
        Files.delete(item)
        return
    }
    require(real.startsWith(root)) { "La limpieza RTP salió de su directorio" }
    // Children go first because Files.delete fails on a non-empty directory; the stream is closed
    // before the directory itself is deleted.
    if (Files.isDirectory(item, LinkOption.NOFOLLOW_LINKS)) {
        Files.newDirectoryStream(item).use { children ->
            children.forEach { removeOwnedRtpTree(it, root) }
        }
    }
    Files.delete(item)
}

/**
 * withClosedSession wraps each step that changes the published catalogue (publishing in import,
 * and collectUnused), and its result becomes the returned state. publishManifest performs the
 * final swap of current.json.
 */
class RpgRtpLibrary(
    private val directory: File,
    private val openSource: suspend (ResourceRef) -> InputStream,
    private val withClosedSession: suspend (suspend () -> RpgRtpState) -> RpgRtpState,
    private val limits: RpgRtpImportLimits = RpgRtpImportLimits(),
    private val publishManifest: (File, File) -> Unit = ::replaceRtpFile,
) {
    /**
     * Contents of both version.json and current.json. Data-class equality matches a version's own
     * metadata against the catalogue pointer and against a new extraction; json() writes the
     * schema and package values readRtpMetadata requires.
     */
    data class Current(val version: String, val count: Int, val bytes: Long) {
        fun state() = RpgRtpState(installed = true, fileCount = count, bytes = bytes)
        fun json() = JSONObject()
            .put("schema", 1).put("package", "Standard")
            .put("version", version).put("count", count).put("bytes", bytes).toString()
    }
    /**
     * Serializes imports within this instance; exclusion between processes comes from the
     * catalogue file lock.
     */
    private val imports = Mutex()
    /**
     * Seeded from disk at construction, so the constructor reads current.json and version
     * metadata.
     */
    private val mutable = MutableStateFlow(loadState())
    val state: StateFlow<RpgRtpState> = mutable

    /**
     * Pins the published version for a game session and returns its directory with a close action.
     * The absence check runs before storeRoot, so with no current.json nothing is created and an
     * empty lease is returned.
     */
    fun acquireForSession(): RpgRtpLease {
        if (!File(directory, "current.json").exists()) {
            return RpgRtpLease(emptyList()) {}
        }
        return try {
            val root = storeRoot()
            val lockFile = File(root, ".catalogue.lock")
            require(!Files.isSymbolicLink(lockFile.toPath())) { "Ruta de recursos RTP no válida" }
            FileChannel.open(
                lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE,
            ).use { channel ->
                // Shared lock: several sessions may read the catalogue at the same time.
                val lock = try {
                    channel.tryLock(0, Long.MAX_VALUE, true)
                } catch (ignored: OverlappingFileLockException) {
                    null
                } ?: throw RtpCatalogueBusy()
                lock.use {
                    val current = readCurrent(root)
                        ?: return RpgRtpLease(emptyList()) {}
                    val version = versionRoot(root, current.version)
                    // Taken while the shared catalogue lock is held, so no import can swap
                    // current.json or delete this version between the read and the pin; afterwards
                    // the version lease alone keeps cleanup away.
                    val lease = RtpVersionLeases.acquire(File(version, ".lease"))
                    RpgRtpLease(listOf(version)) { lease.close() }
                }
            }
        } catch (error: RtpCatalogueBusy) {
            throw error
        } catch (error: Exception) {
            mutable.value = RpgRtpState(message = error.message)
            RpgRtpLease(emptyList()) {}
        }
    }

    /**
     * Runs on the IO dispatcher under the imports mutex. The stage is removed in every outcome,
     * and failures before the manifest swap leave current.json as it was.
     */
    suspend fun import(reference: ResourceRef): RpgRtpState = withContext(Dispatchers.IO) {
        imports.withLock {
            val root = storeRoot()
            val incoming = ownedDirectory(root, ".imports")
            val stage = Files.createTempDirectory(incoming.toPath(), "rtp-").toFile()
            // Fresh disk state plus the importing flag, so observers keep seeing the installed
            // totals while the import runs.
            mutable.value = loadState().copy(importing = true)
            try {
                val archive = File(stage, "source.zip")
                var source = 0L
                openSource(reference).use { input ->
                    archive.outputStream().use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            // Checked before each read so cancellation stops the copy promptly;
                            // the CancellationException passes through rtpImportFailure unchanged.
                            coroutineContext.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            if (count == 0) continue
                            val value = count.toLong()
                            // Written as a subtraction so the sum cannot overflow: with
                            // archiveBytes 100, 90 bytes copied and a 20-byte read, 20 <= 10 fails
                            // before writing, so the staged file never exceeds the limit.
                            require(value <= limits.archiveBytes - source) {
                                "El ZIP RTP es demasiado grande"
                            }
                            output.write(buffer, 0, count)
                            source += value
                        }
                    }
                }
                val payload = File(stage, "payload")
                check(payload.mkdir())
                val extracted = extractRtpArchive(archive, payload, limits)
                coroutineContext.ensureActive()
                val installed = withClosedSession {
                    val lockFile = File(root, ".catalogue.lock")
                    require(!Files.isSymbolicLink(lockFile.toPath())) { "Ruta de recursos RTP no válida" }
                    FileChannel.open(
                        lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE,
                    ).use { channel ->
                        // Exclusive lock: no session may read the catalogue while it changes.
                        val lock = try {
                            // Non-blocking: a session reading the catalogue, another import or a
                            // cleanup makes this fail as busy instead of waiting.
                            channel.tryLock(0, Long.MAX_VALUE, false)
                        } catch (ignored: OverlappingFileLockException) {
                            null
                        } ?: throw RtpCatalogueBusy()
                        lock.use { publish(root, stage, payload, extracted) }
                    }
                }
                mutable.value = installed
                installed
            } catch (error: Exception) {
                // Disk state is reloaded so observers see what is actually installed; a
                // cancellation leaves no message, and the caller receives the mapped exception,
                // which may wrap the original.
                val mapped = rtpImportFailure(error)
                mutable.value = loadState().copy(
                    message = mapped.takeUnless { it is CancellationException }?.message,
                )
                throw mapped
            } finally {
                // After a successful publish the payload has already moved into versions, so only
                // the staged ZIP and the manifest candidate remain here.
                removeOwnedRtpTree(stage.toPath(), root.toPath())
                // Success and caught exceptions already leave importing false; this clears it when
                // a Throwable that is not an Exception escaped.
                if (mutable.value.importing) mutable.value = mutable.value.copy(importing = false)
            }
        }
    }

    /**
     * Deletes every unpinned version other than the current one, under the same closed session and
     * exclusive lock as publishing. A current.json that fails validation makes readCurrent throw,
     * so nothing is deleted; only a missing one makes all versions candidates.
     */
    suspend fun collectUnused() {
        withContext(Dispatchers.IO) {
            withClosedSession {
                val root = storeRoot()
                val lockFile = File(root, ".catalogue.lock")
                require(!Files.isSymbolicLink(lockFile.toPath())) { "Ruta de recursos RTP no válida" }
                FileChannel.open(
                    lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE,
                ).use { channel ->
                    val lock = try {
                        channel.tryLock(0, Long.MAX_VALUE, false)
                    } catch (ignored: OverlappingFileLockException) {
                        null
                    } ?: throw RtpCatalogueBusy()
                    lock.use { collectUnusedVersions(root, readCurrent(root)?.version) }
                }
                loadState()
            }
        }
    }

    /**
     * Called only from import under the exclusive catalogue lock. Installs the payload as a new
     * version or verifies an identical existing one, then swaps current.json and prunes versions
     * no session holds.
     */
    private fun publish(
        root: File,
        stage: File,
        payload: File,
        extracted: RtpArchiveResult,
    ): RpgRtpState {
        // An unreadable catalogue turns into null here; cleanup then runs only when the catalogue
        // is valid or absent, so versions are not deleted while the pointer cannot be checked.
        val current = try {
            readCurrent(root)
        } catch (error: Exception) {
            null
        }
        if (current != null || !File(root, "current.json").exists()) {
            collectUnusedVersions(root, current?.version)
        }
        val versions = ownedDirectory(root, "versions")
        val final = File(versions, extracted.version)
        val exists = final.exists()
        if (!exists) {
            // Versions without readable metadata count as taking the whole budget.
            val retained = versions.listFiles().orEmpty()
                .filter { it.isDirectory && rtpVersionPattern.matches(it.name) }
                .sumOf { readVersion(it)?.bytes ?: limits.retainedBytes }
            require(extracted.bytes <= limits.retainedBytes - retained) {
                "Los recursos RTP anteriores siguen en uso; cierra las otras instancias de Nelkano"
            }
            // Metadata and an empty .lease are written before the move, so the version directory
            // appears complete under its final name in one rename.
            File(payload, "assets.json").writeText(extracted.manifest(), Charsets.UTF_8)
            File(payload, "version.json")
                .writeText(
                    Current(
                        extracted.version,
                        extracted.assets.size,
                        extracted.bytes,
                    ).json(),
                    Charsets.UTF_8,
                )
            File(payload, ".lease").createNewFile()
            try {
                Files.move(payload.toPath(), final.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (ignored: AtomicMoveNotSupportedException) {
                Files.move(payload.toPath(), final.toPath())
            }
        } else {
            // Reusing an existing version requires its version.json to equal the new extraction's
            // totals; a mismatch or unreadable metadata is reported as damage.
            require(readVersion(final) == Current(extracted.version, extracted.assets.size, extracted.bytes)) {
                "La biblioteca RTP contiene una versión dañada"
            }
        }
        val metadata = Current(extracted.version, extracted.assets.size, extracted.bytes)
        try {
            // The candidate is written inside the stage, so stage cleanup removes it if the swap
            // fails.
            val candidate = File(stage, "current.json")
            candidate.writeText(metadata.json(), Charsets.UTF_8)
            publishManifest(candidate, File(root, "current.json"))
        } catch (error: Throwable) {
            // Only a version created by this call is rolled back, and only if no session leases
            // it; an existing version stays.
            if (!exists) removeUnusedVersion(root, final)
            throw error
        }
        // The import is already published, so a cleanup failure is ignored. The previous version
        // is removed here unless a session still leases it.
        runCatching { collectUnusedVersions(root, metadata.version) }
        return metadata.state()
    }

    /**
     * Creates the store directory under the canonical parent and rejects it when it is a link or
     * resolves elsewhere; returning the canonical path keeps startsWith checks against real paths
     * consistent.
     */
    internal fun storeRoot(): File {
        val expected = directory.absoluteFile
        val parent = expected.parentFile.canonicalFile
        check(parent.mkdirs() || parent.isDirectory) { "No se pudo preparar la biblioteca RTP" }
        val root = File(parent, expected.name)
        require(!Files.isSymbolicLink(root.toPath())) { "Ruta de recursos RTP no válida" }
        if (root.exists()) {
            // The parent is already canonical, so a mismatch can only come from the final name
            // resolving elsewhere.
            require(root.canonicalFile == root.absoluteFile.normalize()) {
                "Ruta de recursos RTP no válida"
            }
        }
        check(root.mkdir() || root.isDirectory) { "No se pudo abrir la biblioteca RTP" }
        return root.canonicalFile
    }

    private fun ownedDirectory(root: File, name: String): File {
        val target = File(root, name)
        require(!Files.isSymbolicLink(target.toPath())) { "Ruta de recursos RTP no válida" }
        check(target.mkdirs() || target.isDirectory) { "No se pudo preparar la biblioteca RTP" }
        require(target.canonicalFile == target.absoluteFile.normalize()) {
            "Alias no válido en la biblioteca RTP"
        }
        return target
    }

    /**
     * The identity is checked against the pattern before it becomes a path, and the version must
     * hold a real Standard directory.
     */
    private fun versionRoot(root: File, identity: String): File {
        require(rtpVersionPattern.matches(identity)) { "Identidad RTP no válida" }
        val version = File(ownedDirectory(root, "versions"), identity)
        require(version.isDirectory && !Files.isSymbolicLink(version.toPath()) &&
                version.canonicalFile == version.absoluteFile.normalize()
        ) { "La versión RTP no está disponible" }
        val standard = File(version, "Standard")
        require(standard.isDirectory && !Files.isSymbolicLink(standard.toPath()) &&
                standard.canonicalFile == standard.absoluteFile.normalize()
        ) { "El paquete RTP no está disponible" }
        return version
    }

    /**
     * Returns null only when current.json is absent; a present but invalid catalogue throws. The
     * pointer is accepted only if the named version's own version.json equals it.
     */
    internal fun readCurrent(root: File): Current? {
        val metadata = File(root, "current.json")
        if (!metadata.exists()) return null
        val current = readRtpMetadata(metadata)
        require(readVersion(versionRoot(root, current.version)) == current) {
            "El catálogo RTP está dañado; vuelve a importar el paquete"
        }
        return current
    }

    /**
     * Any failure gives null, and a version.json whose version differs from its directory name
     * counts as unreadable.
     */
    private fun readVersion(version: File): Current? = runCatching {
        val current = readRtpMetadata(File(version, "version.json"))
        require(current.version == version.name)
        current
    }.getOrNull()

    /**
     * Size is bounded to 1..16384 bytes before parsing; missing or mistyped keys make JSONObject
     * throw, count must be at least 2 and bytes at most expandedBytes.
     */
    private fun readRtpMetadata(metadata: File): Current {
        require(
            metadata.isFile && !Files.isSymbolicLink(metadata.toPath()) &&
                    metadata.length() in 1L..16_384L,
        ) { "Metadatos RTP no válidos" }
        val value = JSONObject(metadata.readText(Charsets.UTF_8))
        require(value.getInt("schema") == 1 && value.getString("package") == "Standard") {
            "Paquete RTP no reconocido"
        }
        val current = Current(
            version = value.getString("version"),
            count = value.getInt("count"),
            bytes = value.getLong("bytes"),
        )
        require(
            rtpVersionPattern.matches(current.version) &&
                    current.count in 2..limits.entries &&
                    current.bytes in 0..limits.expandedBytes,
        ) { "Metadatos RTP no válidos" }
        return current
    }

    /**
     * Reports problems as a message instead of throwing; a missing directory gives the default
     * state without creating anything.
     */
    internal fun loadState(): RpgRtpState = try {
        if (!directory.exists()) RpgRtpState()
        else readCurrent(storeRoot())?.state() ?: RpgRtpState()
    } catch (error: Exception) {
        RpgRtpState(message = error.message ?: "No se pudo leer la biblioteca RTP")
    }

    /**
     * Only identity-named directories other than current are candidates, and other names in
     * versions are left alone; a null current makes every identity a candidate.
     */
    internal fun collectUnusedVersions(root: File, current: String?) {
        ownedDirectory(root, "versions").listFiles().orEmpty()
            .filter { it.name != current && rtpVersionPattern.matches(it.name) && it.isDirectory }
            .forEach { removeUnusedVersion(root, it) }
    }

    /**
     * The version must lie inside root and be its own real path, so a linked version directory is
     * refused rather than followed.
     */
    private fun removeUnusedVersion(root: File, version: File) {
        val path = version.toPath().toAbsolutePath().normalize()
        require(path.startsWith(root.toPath()) && path.toRealPath() == path) {
            "Alias no válido en la biblioteca RTP"
        }
        // A version still leased by another session cannot be taken exclusively and is kept.
        val lease = RtpVersionLeases.tryExclusive(File(version, ".lease")) ?: return
        // The lease is released before deletion, and removeOwnedRtpTree deletes .lease along with
        // the rest. publish and collectUnused call this under the exclusive catalogue lock, which
        // acquireForSession needs in shared mode before leasing, so no lease can appear in
        // between.
        lease.close()
        removeOwnedRtpTree(path, root.toPath())
    }
}
