/*
 * Runs runtime calls for the current game session by forwarding them to SessionOwner probes, and
 * keeps per-owner files on disk: checkpoint state blobs with JSON sidecars, and copied project
 * workspaces. Each owner gets a folder named by the SHA-256 hex of the owner string. That folder
 * sits under root, or under the pklink QA folder while one is active. Session-bound methods parse
 * a SessionReference from args[0] and match it against the active session before doing anything,
 * so calls from an older session fail. Files are written to a ".writing" sibling first and then
 * moved into place, atomically where the filesystem allows it.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SessionReference
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * find resolves a game id to its descriptor, path gives that game's source directory, and gameMod,
 * when present, gets first chance at memory patches.
 */
class GameRuntimeOperations(
    private val root: File,
    private val sessions: SessionOwner,
    private val find: suspend (String) -> GameDescriptor?,
    private val path: suspend (GameDescriptor) -> File,
    private val gameMod: GameModOperations? = null
) {
    /**
     * pklinkQa is read on every call, so starting or ending a QA run switches all later owner
     * folders at once; the 64-hex-character name also keeps raw owner strings out of paths.
     */
    private fun ownerRoot(owner: String): File = File(
        pklinkQa ?: root,
        MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    ).also { it.mkdirs() }

    /** While a diagnostic link session runs, runtime files live in its own folder, removed at the end. */
    @Volatile private var pklinkQa: File? = null

    /**
     * Only one QA run may be active at a time. Any leftover folder for the same nonce is wiped
     * before reuse.
     */
    fun beginPklinkQa(nonce: String, gameId: String) {
        require(Regex("[a-f0-9]{64}").matches(gameId))
        require(Regex("[a-f0-9-]{32,36}").matches(nonce))
        check(pklinkQa == null) { "pklink-qa-already-active" }
        pklinkQa = File(root, "pklink-qa/$nonce").also { it.deleteRecursively(); it.mkdirs() }
    }

    /**
     * The field is cleared before deletion, so later calls fall back to root even when the cleanup
     * check throws; with no active run this does nothing.
     */
    fun endPklinkQa() {
        val active = pklinkQa ?: return
        pklinkQa = null
        check(active.deleteRecursively()) { "pklink-qa-runtime-cleanup-failed" }
    }

    /**
     * args[0] must be an object holding exactly the two keys id and generation.
     */
    private fun ref(args: JSONArray): SessionReference = args.getJSONObject(0).let { item ->
        require(item.length() == 2)
        SessionReference(item.getString("id"), item.getLong("generation"))
    }

    /**
     * Within this class, check(reference) resolves here, while check(condition) { message } still
     * calls the standard library; a generation mismatch counts as stale.
     */
    private fun check(r: SessionReference): SessionState.Active {
        val active = sessions.state.value as? SessionState.Active ?: error("session-unavailable")
        check(active.session == r) { "stale-session" }
        return active
    }

    /**
     * The source is copied only once per owner and game. ".ready" is written last, so an
     * interrupted copy is simply redone (copyTo overwrites) on the next call.
     */
    private suspend fun workspace(owner: String, game: GameDescriptor): File {
        require(game.id.value.matches(Regex("[a-f0-9]{64}")))
        val out = File(ownerRoot(owner), "projects/${game.id.value}.project")
        if (File(out, ".ready").exists()) return out
        val source = path(game)
        require(source.isDirectory)
        // onEnter only prunes directories, so folders whose name starts with ".nelkano-runtime"
        // are skipped together with everything inside them.
        source.walkTopDown()
            .onEnter { !it.name.startsWith(".nelkano-runtime") }
            .forEach { file ->
                require(!Files.isSymbolicLink(file.toPath())) { "project-symlink-denied" }
                val target = File(out, file.relativeTo(source).path)
                if (file.isDirectory) target.mkdirs() else if (file.isFile) file.copyTo(target, true)
            }
        File(out, ".ready").writeText("ready")
        return out
    }

    private fun checkpoint(owner: String, id: String): File {
        // The 36-character form matches the UUID strings produced by runtime.checkpoint.
        require(id.matches(Regex("[a-f0-9-]{36}")))
        return File(ownerRoot(owner), "$id.state").also { require(it.isFile) { "checkpoint-not-found" } }
    }

    private fun publish(source: File, target: File) {
        try {
            // The replacement is atomic when possible; otherwise the move falls back to a plain
            // replacing move.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun atomic(f: File, bytes: ByteArray) {
        // The temp file lives in the target's own directory, so the move never crosses
        // filesystems.
        f.parentFile.mkdirs(); val tmp = File(f.parentFile, "${f.name}.writing")
        tmp.writeBytes(bytes); publish(tmp, f)
    }

    suspend fun call(owner: String, method: String, args: JSONArray): Any = when (method) {
        "runtime.invoke", "runtime.read", "runtime.romSearch", "runtime.patch", "runtime.rom", "runtime.external"-> {
            val r = ref(args); check(r)
            val request = args.getJSONObject(1)
            // Maps each public method name to the probe operation name; runtime.external is the
            // only remaining case.
            val operation = when (method) {
                "runtime.patch" -> "memory.patch"
                "runtime.romSearch" -> "rom.search"
                "runtime.invoke" -> "game.invoke"
                "runtime.rom" -> "rom.read"
                "runtime.read" -> "memory.read"
                else -> "external.network"
            }
            if (method == "runtime.patch") {
                // The hook receives a lambda that issues the plain memory.patch probe. A non-null
                // result is returned parsed; a null result, or no hook, falls through to the
                // generic probe.
                gameMod?.legacyWrite(owner, r, request) {
                    sessions.probe(r, "memory.patch", request.toString())
                }?.let { return@call JSONTokener(it).nextValue() }
            }
            // nextValue returns whatever JSON value the probe sent back, whether object, array,
            // string or number.
            JSONTokener(sessions.probe(r, operation, request.toString())).nextValue()
        }
        "runtime.checkpoint" -> {
            val r = ref(args); val active = check(r)
            val id = UUID.randomUUID().toString()
            val bytes = sessions.checkpoint(r)
            // Regions must describe a state of exactly the checkpoint's size. An unsupported probe
            // yields an empty list, and then checkpointPatch rejects every patch for that
            // checkpoint.
            val regions = try {
                JSONObject(sessions.probe(r, "state.regions", "{}")).let {
                    check(it.getInt("size") == bytes.size); it.getJSONArray("regions")
                }
            } catch (_: UnsupportedOperationException) { JSONArray() } catch (e: IllegalStateException) {
                // A size mismatch also throws IllegalStateException, but with a different message,
                // so it propagates here.
                if (e.message == "runtime-probe-unavailable") JSONArray() else throw e
            }
            // The sidecar records the game id that runtime.restore later checks, along with the
            // regions used by checkpointRead's sibling patch method.
            val dir = ownerRoot(owner); atomic(File(dir, "$id.state"), bytes)
            atomic(File(dir, "$id.json"), JSONObject()
                .put("gameId", active.game.id.value)
                .put("systemId", active.game.systemId)
                .put("regions", regions).toString().toByteArray())
            JSONObject().put("checkpointId", id).put("gameId", active.game.id.value).put("size", bytes.size)
        }
        "runtime.checkpointRead" -> {
            val request = args.getJSONObject(0); val f = checkpoint(owner, request.getString("checkpointId"))
            val (offset, length) = request.getInt("offset") to request.getInt("length")
            // Widening to Long keeps offset plus length from overflowing. Example: on a 100-byte
            // file, offset 90 with length 20 reaches 110 and is rejected.
            require(offset >= 0 && length in 1..32_768 && offset.toLong() + length <= f.length())
            val out = ByteArray(length); RandomAccessFile(f, "r").use { it.seek(offset.toLong()); it.readFully(out) }
            JSONObject().put("data", Base64.getEncoder().encodeToString(out)).put("size", f.length())
        }
        "runtime.checkpointPatch" -> {
            // Patches are compare-and-swap. The original checkpoint file is never modified; the
            // patched bytes become a new checkpoint id that reuses the old sidecar.
            val request = args.getJSONObject(0); val f = checkpoint(owner, request.getString("checkpointId"))
            val original = f.readBytes(); val offset = request.getInt("offset")
            val data = Base64.getDecoder().decode(request.getString("data"))
            val expected = Base64.getDecoder().decode(request.getString("expected"))
            require(data.size in 1..32_768 && expected.size == data.size && offset >= 0 && offset.toLong() + data.size <= original.size)
            val regions = JSONObject(f.parentFile
                .let { File(it, "${request.getString("checkpointId")}.json").readText() })
                .optJSONArray("regions") ?: JSONArray()
            // The whole patch must fit inside a single region. Example: a region at offset 16 with
            // length 32 accepts 8 bytes at offset 40 (ends at 48) but not 9 bytes.
            require((0 until regions.length()).any {
                val r = regions.getJSONObject(it)
                offset >= r.getInt("offset") &&
                    offset.toLong() + data.size <= r.getLong("offset") + r.getLong("length")
            }) { "checkpoint-region-denied" }
            // The bytes currently at the offset must equal expected, otherwise the caller's view
            // is out of date.
            check(original.copyOfRange(offset, offset + data.size).contentEquals(expected)) { "checkpoint-changed" }
            data.copyInto(original, offset)
            val id = UUID.randomUUID().toString()
            val dir = ownerRoot(owner)
            atomic(File(dir, "$id.state"), original)
            atomic(File(dir, "$id.json"), File(dir, "${request.getString("checkpointId")}.json").readBytes())
            JSONObject().put("checkpointId", id).put("size", original.size)
        }
        "runtime.restore" -> {
            val r = ref(args); val active = check(r)
            val id = args.getJSONObject(1).getString("checkpointId")
            val f = checkpoint(owner, id)
            val meta = JSONObject(File(f.parentFile, "$id.json").readText())
            // A checkpoint can only be restored into the game it was taken from.
            require(meta.getString("gameId") == active.game.id.value) { "checkpoint-game-mismatch" }
            val bytes = f.readBytes()
            sessions.restoreCheckpoint(r, bytes); true
        }
        "runtime.projectActive" -> {
            val active = check(ref(args))
            val gameId = args.getJSONObject(1).getString("gameId")
            require(gameId.matches(Regex("[a-f0-9]{64}")))
            val project = File(ownerRoot(owner), "projects/$gameId.project")
            // True only when the active game has that id, its workspace is marked ready, and the
            // session's content path resolves to that same workspace.
            JSONObject().put("active", active.game.id.value == gameId && File(project, ".ready").isFile &&
                File(active.game.content.value).canonicalFile == project.canonicalFile)
        }
        "runtime.projectLaunch" -> {
            val request = args.getJSONObject(0)
            val game = find(request.getString("gameId")) ?: error("game-not-found")
            // Launching always opens the owner's workspace copy, never the source directory; the
            // state check confirms that open actually produced an active session.
            require(game.systemId == "rpgmaker")
            val project = workspace(owner, game)
            sessions.open(game.copy(content = ResourceRef(project.path)))
            check(sessions.state.value is SessionState.Active) { "project-launch-failed" }
            true
        }
        "runtime.projectRead", "runtime.projectWrite" -> {
            val request = args.getJSONObject(0)
            val game = find(request.getString("gameId")) ?: error("game-not-found")
            require(game.systemId == "rpgmaker")
            val relative = request.getString("path")
            // Only three subtrees are reachable, and names use a restricted character set.
            require(relative.matches(Regex("(Save/|Graphics/Characters/|Graphics/Trainers/)[a-zA-Z0-9_./-]+"))
            )
            // Segment checks reject forms like "Save//a" or "Save/../a" that the regex would still
            // allow.
            require(relative.split('/').none { it == "" || it == "." || it == ".." })
            val base = workspace(owner, game)
            val projectFile = File(base, relative)
            // Save/ paths use the copy at the project root when writing, or when reading and it is not older.
            val target = if (relative.startsWith("Save/")) {
                // Example: "Save/a.sav" also maps to base/a.sav, the root-level copy.
                val compact = File(base, relative.removePrefix("Save/"))
                if (method == "runtime.projectWrite" || compact.isFile &&
                    (!projectFile.isFile || compact.lastModified() >= projectFile.lastModified())
                ) compact else projectFile
            } else projectFile
            // Containment is tested after canonicalisation, so symlinks inside the workspace
            // cannot point a write outside it.
            require(target.canonicalPath.startsWith(base.canonicalPath + File.separator))
            if (method == "runtime.projectWrite") {
                val writeData = Base64.getDecoder().decode(request.getString("data"))
                require(writeData.size <= 32_768); val writeOffset = request.optLong("offset", 0)
                require(writeOffset >= 0 && writeOffset + writeData.size <= 2_097_152)
                val part = File(target.parentFile, "${target.name}.writing")
                part.parentFile.mkdirs()
                // Chunked upload: offset 0 restarts the part file, and each later chunk must begin
                // exactly at its current length, e.g. 32,768 after a full first chunk. The total
                // is capped at 2 MiB.
                if (writeOffset == 0L) part.writeBytes(writeData)
                else { require(part.isFile && part.length() == writeOffset); part.appendBytes(writeData) }
                // final defaults to true, so a single-chunk write is published immediately.
                if (request.optBoolean("final", true)) {
                    publish(part, target)
                    // Save writes always land on the root-level copy, so any Save/ duplicate is
                    // removed to keep later reads from preferring it.
                    if (relative.startsWith("Save/")) {
                        val compat = File(base, relative)
                        if (compat.canonicalFile != target.canonicalFile && compat.exists() && !compat.delete())
                            error("project-alias-cleanup-failed")
                    }
                }
                true
            } else {
            require(target.isFile && target.length() <= 2_097_152) { "project-resource-not-found-or-too-large" }
            // Length defaults to 32 KiB and is capped by both 32 KiB and the remaining bytes.
            // Example: 40,000 bytes at offset 32,768 gives 7,232; an offset past the end gives a
            // negative count, which the next check rejects.
            val offset = request.optLong("offset", 0); val requested = minOf(request.optInt("length", 32 * 1024), minOf(32 * 1024, (target.length() - offset).toInt()))
            require(offset >= 0 && requested >= 0)
            val out = ByteArray(requested)
            RandomAccessFile(target, "r").use { it.seek(offset); it.readFully(out) }
            JSONObject().put("data", Base64.getEncoder().encodeToString(out)).put("size", target.length())
            }
        }
        "runtime.frame" -> {
            val active = check(ref(args)); val frame = active.frame ?: error("frame-unavailable")
            val source = frame.argb ?: error("cpu-frame-unavailable"); val resize=args.getJSONObject(1)
            val (w,h)=resize.optInt("width",120) to resize.optInt("height",80)
            // The default 120×80 is 9,600 pixels. The size check ties the argb array to the
            // frame's stated dimensions.
            require(w in 1..160 && h in 1..160 && w*h<=16_384 && source.size==frame.width*frame.height)
            val out=ByteBuffer.allocate(w*h*4).order(ByteOrder.LITTLE_ENDIAN)
            // Nearest-neighbour sampling: shrinking 240×160 to 120×80 reads source pixel (2x, 2y).
            // Little-endian order emits each ARGB int as bytes B, G, R, A.
            for(y in 0 until h) for(x in 0 until w) out.putInt(source[(frame.height*y/h)*frame.width+frame.width*x/w])
            JSONObject().put("width",w).put("height",h).put("argb",Base64.getEncoder().encodeToString(out.array()))
        }
        else -> error("unknown-game-runtime-operation")
    }
}
