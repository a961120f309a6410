/*
 * Keeps per-game files in the app's private storage on Android: it resolves ROM and project
 * references, stores save states and battery saves, and manages slot thumbnails, the chosen cover
 * and screen captures. Most operations switch to Dispatchers.IO, check the game id against a
 * 64-character lowercase hex pattern and build file names through saveFolder, imageFile and file,
 * so reads, writes and deletes follow the same naming rules. forBinding chooses between the shared
 * saves folder and an external core's own folders. An optional QA snapshot redirects one game's
 * saves into a cache copy until it is ended. State writes, removals and reports share one mutex,
 * so a report never sees a slot whose state and thumbnail are only half replaced.
 */
package com.pelririo.nelkano.platform.android

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.AtomicFile
import com.pelririo.nelkano.application.GameCaptureFiles
import com.pelririo.nelkano.application.NativeEngineStorage
import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.GameCapture
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ModuleDocumentExchange
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SaveStorage
import com.pelririo.nelkano.domain.VideoFrame
import com.pelririo.nelkano.domain.VideoScreen
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implements both SaveStorage and BatteryStorage. stateBinding decides the layout: when it is
 * external, states go under NativeEngineStorage folders with short names; otherwise they go under
 * filesDir/saves with the game id as a prefix.
 */
internal class AndroidGameResources(
    private val context: Context,
    private val stateBinding: CoreBinding? = null,
    private val documents: ModuleDocumentExchange? = null
) : SaveStorage, BatteryStorage {
    /**
     * Created as soon as the object is constructed, so keysDirectory always returns an existing
     * folder.
     */
    private val keys = File(context.filesDir, "keys").apply { mkdirs() }
    /**
     * Canonical, so the startsWith checks in path and absolutePath compare it with canonical
     * request paths and not with symlinked or relative spellings.
     */
    private val runtimeRoot = File(context.filesDir, "runtime-resources").canonicalFile
    private val games = File(context.filesDir, "games").canonicalFile
    /**
     * The shared saves folder is created here, which is why saveFolder's create flag only matters
     * for external cores.
     */
    private val saves = File(context.filesDir, "saves").apply { mkdirs() }
    /**
     * Serialises write, remove, writeCaptured and reportState within this instance. read and the
     * listing methods do not take it.
     */
    private val reportGate = Mutex()
    /**
     * Accepts exactly 64 characters, each a lowercase hex digit. This keeps separators and dots
     * out of every file name built from a game id.
     */
    private val gameIdPattern = Regex("[a-f0-9]{64}")

    /** Returns storage bound to the given external core, or the shared storage otherwise. */
    override fun forBinding(binding: CoreBinding?): SaveStorage = when {
        // Each instance returned here is new and has its own reportGate and pklinkQa, so locking
        // and an active QA snapshot apply only within one instance.
        binding?.external == true -> AndroidGameResources(context, binding, documents)
        // A non-external binding falls back to a fresh shared-storage instance that has no
        // binding.
        stateBinding != null -> AndroidGameResources(context, documents = documents)
        else -> this
    }

    /**
     * Looks up the bindings in NativeEngineStorage under filesDir, on the IO dispatcher.
     */
    override suspend fun bindings(game: GameId): List<CoreBinding> = withContext(Dispatchers.IO) {
        NativeEngineStorage.bindings(context.filesDir, game)
    }

    /**
     * Checks in order: an external core's states folder, then the active QA snapshot folder if it
     * belongs to this same game, then the shared saves folder. The create flag is passed only to
     * NativeEngineStorage.states.
     */
    private fun saveFolder(game: GameId, create: Boolean = false): File =
        stateBinding?.takeIf { it.external }?.let { NativeEngineStorage.states(context.filesDir, it, game, create) }
            ?: pklinkQa?.takeIf { it.game == game }?.folder
            ?: saves

    /**
     * Hands out a path string only, and the folder already exists from construction.
     */
    fun keysDirectory(): String = keys.absolutePath

    /** Copies one slot and the battery save into an isolated cache folder used until [endPklinkQa]; dev package only. */
    suspend fun beginPklinkQa(game: GameId, slot: Int, nonce: String) = withContext(Dispatchers.IO) {
        // These preconditions fail with IllegalArgumentException. The folder name uses the nonce
        // only after it is confirmed to be 32 hex characters.
        require(context.packageName == "com.pelririo.nelkano.modular.dev")
        require(gameIdPattern.matches(game.value))
        require(slot in 0..5)
        require(Regex("[a-f0-9]{32}").matches(nonce))
        // Only one snapshot may be active per instance, because saveFolder and runtimeDirectory
        // read this single field.
        check(pklinkQa == null) { "pklink-qa-already-active" }
        val selected = AtomicFile(File(saves, "${game.value}-$slot.state"))
        // Read before the folder is made. If the slot has no save, readFully throws
        // FileNotFoundException and nothing is created.
        val originalSave = selected.readFully()
        val originalBattery = File(saves, "${game.value}.battery")
        val folder = File(context.cacheDir, "pklink-qa-$nonce")
        // mkdir returns false when the folder already exists, so a reused nonce never mixes with
        // an older snapshot.
        check(folder.mkdir()) { "pklink-qa-directory-exists" }
        try {
            // The copies keep the same names as in saves. Once pklinkQa is set, battery and file
            // resolve to these copies and the originals stay untouched.
            File(folder, "${game.value}-$slot.state").writeBytes(originalSave)
            if (originalBattery.isFile) originalBattery.copyTo(File(folder, originalBattery.name))
            pklinkQa = PklinkQaSave(game, folder)
        } catch (failure: Throwable) {
            // Removes a partly filled snapshot so a retry with the same nonce can create the
            // folder again.
            folder.deleteRecursively()
            throw failure
        }
    }

    /** Deletes the isolated snapshot, if one is active. */
    suspend fun endPklinkQa() = withContext(Dispatchers.IO) {
        val active = pklinkQa ?: return@withContext
        // Cleared before deletion, so storage returns to the real saves even when deleting the
        // folder fails and the check throws.
        pklinkQa = null
        check(active.folder.deleteRecursively()) { "pklink-qa-save-cleanup-failed" }
    }

    /** Reads the ROM bytes behind [reference], up to 64 MiB. */
    suspend fun rom(reference: ResourceRef): ByteArray = withContext(Dispatchers.IO) {
        // Resolution goes through path, so the same reference rules apply here.
        val file = File(path(reference))
        val length = file.length()
        // Rejects empty files and files over 67,108,864 bytes (64 × 1024 × 1024) before anything
        // is read into memory.
        require(length in 1..64L * 1024L * 1024L)
        file.readBytes()
    }

    /** Resolves a controlled reference to an absolute filesystem path. */
    suspend fun path(reference: ResourceRef): String = withContext(Dispatchers.IO) {
        // The "saf-rom" and "internal" prefixes resolve, and so do the absolute paths the importers
        // store. Every other scheme fails with unsupported-resource.
        if (File(reference.value).isAbsolute) return@withContext absolutePath(reference)
        // For "saf-rom", the result is the one regular file directly inside runtimeRoot.
        // requireNotNull fails when there are no files or more than one.
        when (reference.value.substringBefore(':')) {
            "saf-rom" -> File(requireNotNull(runtimeRoot.listFiles()?.singleOrNull { it.isFile }?.absolutePath))
            "internal" -> {
                // Canonicalised before the prefix check, so ".." segments or links that lead
                // outside games are rejected. The folder itself must not be games.
                val request = File(reference.value.removePrefix("internal:")).canonicalFile
                require(request.isDirectory && request.path.startsWith("${games.path}${File.separator}"))
                // The desktop file is checked again after canonicalisation, because it may be a
                // link that points outside games.
                request.resolve("game.desktop").canonicalFile.also {
                    require(it.isFile && it.path.startsWith("${games.path}${File.separator}"))
                }
            }
            else -> error("unsupported-resource")
        }.absolutePath
    }

    /**
     * Validates an absolute path under one of two roots. Under runtimeRoot it must be exactly
     * <gameId>/projects or world-projects/<64 hex>.project, a directory holding a .ready marker.
     * Under games, the first segment must be a hash-named artifact.
     */
    private fun absolutePath(reference: ResourceRef): String {
        val canonical = File(reference.value).canonicalFile
        if (canonical.toPath().startsWith(runtimeRoot.toPath())) {
            // For example, runtimeRoot/<id>/projects/<hash>.project splits into three parts and
            // passes. A file inside that project has four parts and fails.
            val relative = canonical.relativeTo(runtimeRoot).invariantSeparatorsPath.split('/')
            require(
                relative.size == 3 &&
                    gameIdPattern.matches(relative[0]) &&
                    relative[1] in setOf("projects", "world-projects") &&
                    relative[2].matches(Regex("[a-f0-9]{64}\\.project")) &&
                    canonical.isDirectory &&
                    File(canonical, ".ready").isFile,
            )
            return canonical.absolutePath
        }
        // Anything that is not under runtimeRoot must already exist under games.
        require(canonical.toPath().startsWith(games.toPath()) && canonical.exists())
        val relative = canonical.relativeTo(games).path.replace('\\', '/')
        val artifact = relative.substringBefore('/')
        require(artifact.matches(Regex("[a-f0-9]{64}\\.[a-z0-9]{1,16}")))
        // Either the path is a direct child of games, or it lies deeper inside a <hash>.project
        // directory. Nested paths under an ordinary artifact name are refused.
        require(
            canonical.parentFile == games ||
                (artifact.endsWith(".project") && File(games, artifact).isDirectory),
        )
        return canonical.absolutePath
    }

    /** Returns the SHA-256 hex digest of the resolved resource file. */
    suspend fun digest(reference: ResourceRef): String = withContext(Dispatchers.IO) {
        // Resolved through path, so only references that path allows can be hashed, and they must
        // be regular files.
        val file = File(path(reference))
        require(file.isFile)
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" turns each byte into two lowercase hex digits, negative bytes included, which
        // gives 64 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Hashes the PS1 disc descriptor, its referenced tracks and an optional SBI file, each prefixed by its size. */
    suspend fun ps1NetplayDigest(reference: ResourceRef): String = withContext(Dispatchers.IO) {
        // A .cue descriptor pulls in its track files. Any descriptor also pulls in a same-named
        // .sbi next to it.
        val descriptor = File(path(reference))
        val internalGame = descriptor.relativeTo(games).invariantSeparatorsPath
            .substringBefore('/')
        // Tracks must stay inside this root: the top-level entry under games when it is a
        // directory, otherwise the descriptor's own folder.
        val internalRoot = File(games, internalGame).let { if (it.isDirectory) it else descriptor.parentFile }
        val files = buildList {
            add(descriptor)
            if (descriptor.extension.equals("cue", ignoreCase = true)) {
                // Cue sheets are limited to 64 KiB and 99 tracks, all inside the game folder.
                val cueLength = descriptor.length()
                // Checks the cue size before readText loads the whole sheet.
                require(cueLength in 1L..65_536L)
                // Matches lines that start with FILE followed by a quoted or unquoted name and
                // then whitespace. For FILE "Track 01.bin" BINARY, the name is Track 01.bin.
                val refs = Regex(
                    """(?im)^\s*FILE\s+(?:"([^"]+)"|(\S+))\s+"""
                ).findAll(descriptor.readText())
                    .map { match ->
                        val name = match.groups[1]?.value
                            ?: checkNotNull(match.groups[2]).value
                        // Backslashes become slashes so Windows-style cue paths resolve relative
                        // to the cue folder. Canonicalising lets the root check catch ".."
                        // escapes.
                        File(descriptor.parentFile, name.replace('\\', '/')).canonicalFile.also { track ->
                            require(track.toPath().startsWith(internalRoot.toPath()) && track.isFile) {
                                "Falta una pista del disco de PS1."
                            }
                        }
                    }
                    .distinct()
                    .toList()
                // Counted after distinct, so a cue that names the same track twice hashes it once
                // and counts it once.
                require(refs.size in 1..99)
                addAll(refs)
            }
            val sibling = File(descriptor.parentFile, "${descriptor.nameWithoutExtension}.sbi")
                .canonicalFile
            // Only an SBI inside the root is included. A missing one changes nothing in the list.
            if (sibling.toPath().startsWith(internalRoot.toPath()) && sibling.isFile) add(sibling)
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // Uses a 256 KiB buffer, because disc images can be hundreds of megabytes.
        val buffer = ByteArray(256 * 1024)
        files.forEach { file ->
            digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(file.length()).array())
            file.inputStream().use { stream ->
                while (true) {
                    // Checked on each chunk, so cancelling the coroutine stops a long disc hash
                    // between reads.
                    currentCoroutineContext().ensureActive()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }
        // Uses the same lowercase hex encoding as digest.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Returns the stable private directory that contains this installed runtime resource. */
    suspend fun directory(game: GameId): String = withContext(Dispatchers.IO) {
        // The prefix before ':' chooses the folder. An id with no colon is a library game id and
        // goes to runtimeDirectory.
        when (game.value.substringBefore(':')) {
            "external" -> runtimeRoot.resolve("session").also { it.mkdirs() }
            "rom" -> runtimeRoot
            "internal" -> File(path(ResourceRef(game.value)).removeSuffix("/game.desktop"))
            else -> runtimeDirectory(game)
        }.absolutePath
    }

    /** Runtime directory of a library game. Accepts only GameIds matching the id pattern, without arbitrary paths. */
    private fun runtimeDirectory(game: GameId): File {
        // The game id is checked before it is used in a file name, so ids with separators or dots
        // never reach the filesystem; anything else stays unsupported.
        if (!gameIdPattern.matches(game.value)) error("unsupported-resource")
        // An external core gets the persistent folder from NativeEngineStorage. Otherwise the
        // folder is runtime-<id> inside the QA snapshot when one is active, or inside saves.
        val binding = stateBinding?.takeIf(CoreBinding::external)
        if (binding != null) return NativeEngineStorage.persistent(context.filesDir, binding, game)
        // Unlike saveFolder, this does not compare the snapshot's game with the requested one.
        val folder = pklinkQa?.folder ?: saves
        return File(folder, "runtime-${game.value}").apply { mkdirs() }
    }

    /**
     * Resolves the battery save path for a game and wraps it in an AtomicFile.
     */
    private fun battery(game: GameId): AtomicFile {
        require(gameIdPattern.matches(game.value))
        // External cores keep the battery save in their persistent folder.
        val file = stateBinding?.takeIf { it.external }?.let {
            File(NativeEngineStorage.persistent(context.filesDir, it, game), "battery.sav")
        } ?: File(saveFolder(game), "${game.value}.battery")
        return AtomicFile(file)
    }

    /** Reads the stored battery save, or null when there is none. */
    override suspend fun readBattery(game: GameId): ByteArray? = withContext(Dispatchers.IO) {
        // A missing battery becomes null. Other I/O errors still propagate.
        try { battery(game).readFully() } catch (_: FileNotFoundException) { null }
    }

    /** Atomically replaces the stored battery save. */
    override suspend fun writeBattery(game: GameId, data: ByteArray) = withContext(Dispatchers.IO) {
        // AtomicFile writes to a side file and renames it only in finishWrite, so a crash never
        // leaves a half-written battery.
        val atomic = battery(game)
        val output = atomic.startWrite()
        try {
            output.write(data)
            atomic.finishWrite(output)
        } catch (failure: Exception) {
            atomic.failWrite(output)
            throw failure
        }
    }

    /**
     * Slots 0 to 6 are accepted. External cores use "<slot>.state"; shared storage uses
     * "<id>-<slot>.state".
     */
    private fun file(game: GameId, slot: Int): AtomicFile {
        require(gameIdPattern.matches(game.value) && slot in 0..6)
        val name = if (stateBinding?.external == true) "$slot.state" else "${game.value}-$slot.state"
        return AtomicFile(File(saveFolder(game), name))
    }

    override suspend fun write(game: GameId, slot: Int, bytes: ByteArray) = withContext(Dispatchers.IO) {
        reportGate.withLock { writeState(game, slot, bytes) }
    }

    private fun writeState(game: GameId, slot: Int, bytes: ByteArray) {
        // Called first so that an external core's states folder exists before AtomicFile writes
        // into it.
        saveFolder(game, create = true)
        val atomic = file(game, slot)
        val output = atomic.startWrite()
        try { output.write(bytes); atomic.finishWrite(output) } catch (failure: Exception) {
            atomic.failWrite(output); throw failure
        }
    }

    override suspend fun read(game: GameId, slot: Int): ByteArray? = withContext(Dispatchers.IO) {
        // AtomicFile also recovers the .bak copy left behind by an interrupted write.
        try { file(game, slot).readFully() } catch (_: FileNotFoundException) { null }
    }

    override suspend fun remove(game: GameId, slot: Int) = withContext(Dispatchers.IO) {
        reportGate.withLock {
            val atomic = file(game, slot)
            atomic.delete()
            // Checks the base file and the .bak and .new side files that AtomicFile may leave, so
            // a failed delete is reported and not ignored.
            check(!atomic.baseFile.exists() && !File(atomic.baseFile.path + ".bak").exists() && !File(atomic.baseFile.path + ".new").exists()) { "No se pudo eliminar el savestate." }
            val thumbnailFile = AtomicFile(imageFile(game, "$slot.png"))
            thumbnailFile.delete()
            check(!thumbnailFile.baseFile.exists()) { "No se pudo eliminar la miniatura." }
            val coverSlotFile = imageFile(game, "cover-slot")
            // The cover reference is removed only when it names this slot. cover.png itself is
            // kept, because it is a separate copy.
            if (coverSlotFile.isFile && coverSlotFile.readText().toIntOrNull()?.let { it == slot } == true) {
                check(coverSlotFile.delete()) { "No se pudo actualizar la referencia de carátula." }
            }
        }
    }

    /**
     * Builds the name for a game's image or marker file. For example, suffix "3.png" becomes
     * "<id>.3.png" in shared storage and "3.png" for an external core. The cover-slot marker is
     * named cover.txt there.
     */
    private fun imageFile(game: GameId, suffix: String): File {
        require(gameIdPattern.matches(game.value))
        val folder = saveFolder(game)
        val name = when {
            stateBinding?.external == true && suffix == "cover-slot" -> "cover.txt"
            stateBinding?.external == true -> suffix
            else -> "${game.value}.$suffix"
        }
        return File(folder, name)
    }

    /**
     * Decodes a file into a VideoScreen at most maxDimension pixels on its longer side. Returns
     * null for missing files, unreadable files, and images with a side of zero or above 4,096.
     */
    private fun image(file: File, maxDimension: Int = 480): VideoScreen? {
        if (!file.isFile) return null
        // Downsample large images instead of decoding them at full size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth !in 1..4_096 || bounds.outHeight !in 1..4_096) return null
        val options = bounds.apply {
            inJustDecodeBounds = false
            inSampleSize = 1
            // Doubles the sample size until the longer side fits. A 1920×1080 image with a limit
            // of 480 goes 1 → 2 → 4, since 1920/4 = 480, and decodes at about 480×270.
            while (maxOf(outWidth, outHeight) / inSampleSize > maxDimension) inSampleSize *= 2
        }
        val image = BitmapFactory.decodeFile(file.path, options) ?: return null
        try {
            val pixels = IntArray(image.width * image.height)
            // Copies the pixels out as packed ARGB ints before recycle frees the bitmap in
            // finally.
            image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
            return VideoScreen(image.width, image.height, pixels)
        } finally { image.recycle() }
    }

    override suspend fun ageSeconds(game: GameId, slot: Int): Long? = withContext(Dispatchers.IO) {
        val file = file(game, slot).baseFile
        // Clamped at zero, so a modification time in the future reports 0 and not a negative age.
        if (!file.isFile) null else ((System.currentTimeMillis() - file.lastModified()) / 1_000).coerceAtLeast(0)
    }
    override suspend fun hasThumbnail(game: GameId, slot: Int) = withContext(Dispatchers.IO) {
        // A thumbnail counts only while its state file exists, so a leftover PNG is ignored.
        file(game, slot).baseFile.isFile && imageFile(game, "$slot.png").isFile
    }
    override suspend fun thumbnail(game: GameId, slot: Int): VideoScreen? = withContext(Dispatchers.IO) {
        if (!file(game, slot).baseFile.isFile) null else image(imageFile(game, "$slot.png"))
    }
    override suspend fun cover(game: GameId): VideoScreen? = withContext(Dispatchers.IO) {
        image(imageFile(game, "cover.png"))
    }
    override suspend fun coverSlot(game: GameId): Int? = withContext(Dispatchers.IO) {
        imageFile(game, "cover-slot").takeIf { it.isFile }?.readText()?.toIntOrNull()
    }
    /**
     * Passing null clears the cover image and both markers that record where it came from.
     */
    override suspend fun selectCover(game: GameId, slot: Int?): Unit = withContext(Dispatchers.IO) {
        val cover = AtomicFile(imageFile(game, "cover.png"))
        if (slot == null) {
            cover.delete(); imageFile(game, "cover-slot").delete()
            imageFile(game, "cover-capture").delete(); return@withContext
        }
        require(slot in 0..6)
        if (!file(game, slot).baseFile.isFile) throw IllegalArgumentException("save-not-found")
        val source = imageFile(game, "$slot.png")
        // The thumbnail is decoded first, to confirm that it is a valid image before its raw bytes
        // are copied.
        if (image(source) == null) throw IllegalArgumentException("No hay captura en este slot.")
        val next = cover.startWrite()
        try {
            source.inputStream().use { it.copyTo(next) }
            cover.finishWrite(next)
        } catch (failure: Exception) { cover.failWrite(next); throw failure }
        // cover-slot and cover-capture are kept mutually exclusive, and selectCapture does the
        // reverse.
        imageFile(game, "cover-slot").writeText(slot.toString())
        imageFile(game, "cover-capture").delete()
    }
    /**
     * Capture files live at the path imageFile builds for the "captures" suffix, so external cores
     * and shared storage name it differently.
     */
    private fun captureFiles(game: GameId) = GameCaptureFiles(imageFile(game, "captures"))
    override suspend fun captures(game: GameId): List<GameCapture> = withContext(Dispatchers.IO) {
        captureFiles(game).list()
    }
    override suspend fun capture(game: GameId, image: VideoScreen): GameCapture = withContext(Dispatchers.IO) {
        // The screen goes through AndroidSessionMediaPlatform.image with "png", and the result is
        // passed to write.
        captureFiles(game).write(AndroidSessionMediaPlatform { null }.image(image, "png"))
    }
    override suspend fun captureThumbnail(game: GameId, id: String): VideoScreen? = withContext(Dispatchers.IO) {
        image(captureFiles(game).file(id), 240)
    }
    override suspend fun captureForSharing(game: GameId, id: String): VideoScreen? = withContext(Dispatchers.IO) {
        image(captureFiles(game).file(id), 1_280)
    }
    /**
     * API 29 and later use MediaStore. Older versions need a document exchange that reports itself
     * available, and exportCapture relies on that same condition.
     */
    override val canExportCaptures get() = Build.VERSION.SDK_INT >= 29 || documents?.available == true
    override suspend fun exportCapture(game: GameId, id: String): Boolean = withContext(Dispatchers.IO) {
        val source = captureFiles(game).file(id)
        val name = "Nelkano-${source.name}"
        check(source.isFile) { "La captura ya no está disponible." }
        // Below API 29, the export is handed to the document exchange. checkNotNull fails when no
        // exchange was given.
        if (Build.VERSION.SDK_INT < 29) return@withContext checkNotNull(documents).exportResource(
            "nelkano.gallery", name, "image/png", ResourceRef(source.path)
        )
        val resolver = context.contentResolver
        val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Nelkano")
            // Marked pending, so the gallery does not show the entry until the copy is complete.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = checkNotNull(resolver.insert(collection, values))
        try {
            checkNotNull(resolver.openOutputStream(uri)).use { output ->
                source.inputStream().use { it.copyTo(output) }
            }
            values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
            // Clears the pending flag, and requires that exactly one row was updated.
            check(resolver.update(uri, values, null, null) == 1)
            true
        } catch (failure: Exception) {
            // Removes the pending entry after a failure. Any error during cleanup is swallowed so
            // the original failure is the one rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw failure
        }
    }
    override suspend fun coverCapture(game: GameId): String? = withContext(Dispatchers.IO) {
        imageFile(game, "cover-capture").takeIf { it.isFile }?.readText()
    }
    override suspend fun selectCapture(game: GameId, id: String) = withContext(Dispatchers.IO) {
        val source = captureFiles(game).file(id)
        if (!source.isFile) throw IllegalArgumentException("capture-not-found")
        val cover = AtomicFile(imageFile(game, "cover.png"))
        val next = cover.startWrite()
        try { source.inputStream().use { it.copyTo(next) }; cover.finishWrite(next) }
        catch (failure: Exception) { cover.failWrite(next); throw failure }
        imageFile(game, "cover-slot").delete()
        // Stores the capture id as plain text, which coverCapture returns unchanged.
        imageFile(game, "cover-capture").writeText(id)
    }
    override suspend fun removeCapture(game: GameId, id: String): Unit = withContext(Dispatchers.IO) {
        captureFiles(game).remove(id)
    }

    override suspend fun writeCaptured(game: GameId, slot: Int, bytes: ByteArray, frame: VideoFrame?): Unit =
        withContext(Dispatchers.IO) {
            reportGate.withLock {
                // The state is written before the thumbnail. If encoding the thumbnail fails, the
                // new state is still kept.
                writeState(game, slot, bytes)
                val thumbnailFile = AtomicFile(imageFile(game, "$slot.png"))
                // Prefer ARGB pixels, fall back to monochrome pixels, otherwise drop the thumbnail.
                val argb = frame?.argb
                val pixels = frame?.pixels
                // ARGB pixels are used only when there are exactly width×height of them. Otherwise
                // the boolean pixels map to opaque white or black: for a 2×1 frame, [true, false]
                // becomes [0xffffffff, 0xff000000].
                val screen = when {
                    frame != null && argb != null && frame.width > 0 && frame.height > 0 &&
                        argb.size == frame.width * frame.height -> argb
                    frame != null && pixels != null && frame.width > 0 && frame.height > 0 &&
                        pixels.size == frame.width * frame.height ->
                        IntArray(pixels.size) { index ->
                            if (pixels[index]) 0xffffffff.toInt() else 0xff000000.toInt()
                        }
                    else -> null
                }
                if (screen == null || frame == null) {
                    // An old thumbnail is deleted so it is not paired with the new state.
                    thumbnailFile.delete()
                } else {
                    val image = Bitmap.createBitmap(screen, frame.width, frame.height, Bitmap.Config.ARGB_8888)
                    try {
                        val output = thumbnailFile.startWrite()
                        try {
                            // compress returning false counts as a failure, so failWrite discards
                            // the partial PNG.
                            check(image.compress(Bitmap.CompressFormat.PNG, 100, output))
                            thumbnailFile.finishWrite(output)
                        } catch (failure: Exception) { thumbnailFile.failWrite(output); throw failure }
                    } finally { image.recycle() }
                }
            }
        }

    /** Describes a slot's state and thumbnail hashes as JSON, optionally copying both into [destination]. */
    internal suspend fun reportState(game: GameId, slot: Int, destination: File? = null) = withContext(Dispatchers.IO) {
        // The lock keeps the state and thumbnail from being replaced while they are copied or
        // hashed.
        reportGate.withLock {
        val state = file(game, slot).baseFile
        if (!state.isFile) return@withLock null
        val length = state.length()
        // Empty slots and slots over 268,435,456 bytes are rejected. A thumbnail outside 1 byte to
        // 2 MiB is left out of the report and not rejected.
        require(length in 1..256L * 1024L * 1024L) { "El slot supera el límite de 256 MB o está vacío." }
        val sourceImage = imageFile(game, "$slot.png").takeIf {
            it.isFile && it.length() in 1..2L * 1024L * 1024L
        }
        // With a destination, the hashes are taken from the copies written there.
        val source = destination?.let {
            val copiedState = File(it, "state.bin")
            // openRead is used, so a slot left only as a .bak copy is restored before it is
            // copied.
            file(game, slot).openRead().use { input ->
                copiedState.outputStream().use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
            }
            copiedState
        } ?: state
        val image = if (destination != null && sourceImage != null) File(destination, "screenshot.png").also { copied ->
            sourceImage.inputStream().use { input -> copied.outputStream().use { output -> input.copyTo(output, bufferSize = 64 * 1024) } }
        } else sourceImage
        // Hashes the copies when a destination is given, so the hashes describe exactly the files
        // placed there.
        val stateSha256 = ReportMultipartTransport.sha(source)
        val screenshotSha256 = image?.let { ReportMultipartTransport.sha(it) }
        // The version joins both hashes, with "none" in place of a missing screenshot, so it
        // changes whenever either file changes.
        JSONObject().put("id", "${game.value}:$slot").put("slot", slot)
            .put("version", "$stateSha256-${screenshotSha256 ?: "none"}")
            .put("stateSha256", stateSha256).put("screenshotSha256", screenshotSha256 ?: JSONObject.NULL)
        }
    }

    override suspend fun slotsForGames(games: Collection<GameId>): Map<GameId, List<Int>> = withContext(Dispatchers.IO) {
        games.forEach { require(gameIdPattern.matches(it.value)) }
        if (stateBinding?.external != true) {
            // Lists the shared saves folder once for every game, not once per game. A failed
            // listing raises an error and does not return an empty result.
            val names = saves.list()?.toList() ?: error("No se pudo leer la carpeta de partidas")
            savedStateCandidates(names, games.toSet()).mapValues { (game, slots) ->
                slots.filter { slot ->
                    try {
                        // A slot counts only if AtomicFile can open it, including recovery from a
                        // .bak copy.
                        file(game, slot).openRead().use { true }
                    } catch (e: FileNotFoundException) {
                        false
                    }
                }
            }
        } else {
            // External cores keep one folder per game, so each game is scanned with slots.
            games.associateWith { slots(it) }
        }
    }
    override suspend fun slots(game: GameId) = withContext(Dispatchers.IO) { (0..6).mapNotNull { slot ->
        val saveFile = file(game, slot)
        // Slots with neither a base file nor a .bak are skipped without opening anything.
        if (!saveFile.baseFile.isFile && !File(saveFile.baseFile.path + ".bak").isFile) return@mapNotNull null
        try { saveFile.openRead().close(); slot } catch (_: FileNotFoundException) { null }
    } }

    private data class PklinkQaSave(val game: GameId, val folder: File)
    @Volatile
    private var pklinkQa: PklinkQaSave? = null
}
