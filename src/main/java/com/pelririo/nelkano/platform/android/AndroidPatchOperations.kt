/*
 * Runs named patch operations for each owner on the IO dispatcher. These cover picking a file
 * through a request flow that selected() answers, validation and generation jobs in
 * RomPatchService, and applying a chosen patch to a library game as a new game. The jobs map holds
 * the running Job for each owner so that status and cancel calls can find it. The documents map
 * holds selections under random keys, and pending with pendingOwner links one waiting pick to the
 * URI that arrives later. release() cancels an owner's job, drops its selections and ends its
 * waiting pick with null.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.rompatch.RomPatchService
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class AndroidPatchOperations(
    private val context: Context,
    private val library: AndroidGameLibrary,
    private val changed: suspend () -> Unit
) {
    /**
     * With CONFLATED, several picks requested before the collector runs reach selections as a
     * single Unit.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    val selections: Flow<Unit> = requests.receiveAsFlow()
    private val gate = Mutex()
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Written under synchronized(this) because selected() and release() can run on other threads
     * than the waiting pick.
     */
    private var pending: CompletableDeferred<Uri?>? = null
    private var pendingOwner: String? = null
    private val documents = ConcurrentHashMap<String, Selected>()

    fun selected(uri: Uri?) {
        // Completing an already completed deferred has no effect, so a second or late result is
        // ignored.
        synchronized(this) { pending?.complete(uri) }
    }

    fun release(owner: String) {
        jobs.remove(owner)?.cancel()
        documents.entries.removeIf { it.value.owner == owner }
        synchronized(this) {
            // Only the owner that started the waiting pick can end it, and that pick then returns
            // JSONObject.NULL.
            if (pendingOwner == owner) pending?.complete(null)
        }
    }

    suspend fun call(
        owner: String,
        method: String,
        args: JSONArray
    ): Any = withContext(Dispatchers.IO) {
        // Stores the document under a selection key and describes it as JSON.
        fun Uri.display(): String {
            // An existing key is reused when this owner already holds the same URI. checkStart
            // removes its key before calling display(), so there a pick keyed sel-A is stored
            // again under a new key sel-B.
            var selected = documents.entries.firstOrNull {
                it.value.owner == owner && it.value.uri == this
            }?.toPair()
            if (selected == null) {
                val document = DocumentFile.fromSingleUri(context, this)
                    ?: error("No se pudo acceder al archivo seleccionado")
                selected = "sel-${UUID.randomUUID()}" to Selected(
                    owner,
                    this,
                    document.name ?: "seleccionado",
                    document.lastModified().takeIf { it > 0L } ?: -1
                )
            }
            val key = selected.first
            val value = selected.second
            documents[key] = value
            return JSONObject().apply {
                put("selectionId", key)
                put("uri", value.uri.toString())
                put("name", value.name)
                put("lastModified", value.time)
            }.toString()
        }

        fun status(
            id: String,
            active: Boolean,
            message: String,
            tone: String
        ) = JSONObject().apply {
            put("jobId", id)
            put("active", active)
            put("message", message)
            put("tone", tone)
        }

        fun check(platform: String, target: String, report: String = ""): JSONObject {
            // The calling coroutine's Job is stored under the owner so that checkStatus and
            // checkCancel can see it, and it replaces any earlier entry for that owner.
            val job = coroutineContext[Job]
            if (job != null) jobs[owner] = job
            // runCatching also catches CancellationException, so a cancelled check returns a
            // "neutral" status instead of throwing.
            return runCatching {
                val message = RomPatchService.validate(
                    platform,
                    target,
                    JobMonitor(job),
                    report
                )
                status(owner, false, message, "done")
            }.getOrElse {
                status(
                    owner,
                    false,
                    if (it is CancellationException) "Cancelado" else it.message ?: it.javaClass.simpleName,
                    if (it is CancellationException) "neutral" else "failed"
                )
            }.also { jobs.remove(owner) }
        }

        when (method) {
            "generateSupported" -> JSONArray(
                RomPatchService.generationSupported("gba", args.getString(0))
            )
            "checkSelect", "patches.pick" -> {
                // The gate lets only one pick wait at a time across all owners, and later callers
                // suspend here until the current one gets its URI.
                gate.withLock {
                    val result = CompletableDeferred<Uri?>()
                    synchronized(this@AndroidPatchOperations) {
                        pending = result
                        pendingOwner = owner
                    }
                    // trySend does not suspend, and the conflated channel keeps at most one
                    // signal.
                    requests.trySend(Unit)
                    // Waits until selected() or release() completes result.
                    val uri = coroutineScope { result.await() }
                    uri?.display() ?: JSONObject.NULL
                }
            }
            "checkStart" -> check(
                "gba",
                documents.remove(args.getString(0))?.takeIf { it.owner == owner }
                    ?.uri?.display() ?: error("Selección caducada; elige el parche de nuevo")
            )
            "checkStartRom" -> check(
                "nds",
                library.openWritable(args.getString(0)).display(),
                args.getString(2)
            )
            "checkStatus", "generateStatus" -> {
                JSONObject().apply {
                    // active stays true from the moment a job is stored under this owner until its
                    // finally or also step removes it.
                    put("active", jobs.containsKey(owner))
                    put("message", "Trabajo en curso")
                    put("tone", if (jobs.containsKey(owner)) "active" else "neutral")
                }
            }
            "checkCancel", "generateCancel" -> {
                // The running check or generate call catches this and reports "Cancelado" with the
                // neutral tone.
                jobs.remove(owner)?.cancel(CancellationException("cancelled"))
                Unit
            }
            "checkValidate" -> check(
                args.getString(0),
                library.openWritable(args.getString(1)).display()
            )
            "generateStart" -> {
                val job = coroutineContext[Job]
                if (job != null) jobs[owner] = job
                runCatching {
                    val message = RomPatchService.generate(
                        args.getString(0),
                        args.getString(1),
                        args.getString(2),
                        JobMonitor(job)
                    )
                    // Called only after a successful generate.
                    changed()
                    status(owner, false, message, "done")
                }.getOrElse { error ->
                    status(
                        owner,
                        false,
                        if (error is CancellationException) "Cancelado"
                        else error.message ?: error.javaClass.simpleName,
                        if (error is CancellationException) "neutral" else "failed"
                    )
                }.also { jobs.remove(owner) }
            }
            "patches.apply" -> {
                val request = args.getJSONObject(0)
                // Removing the selection means each selectionId can apply a patch only once.
                val patch = documents.remove(request.getString("selectionId"))?.takeIf { it.owner == owner }
                    ?: error("Selección caducada; elige el parche de nuevo")
                val job = coroutineContext[Job]
                if (job != null) jobs[owner] = job
                try {
                    applyPatch(request.getString("gameId"), patch, JobMonitor(job))
                } finally {
                    // The finally block makes sure a failed or cancelled apply does not leave the
                    // owner shown as active.
                    jobs.remove(owner)
                }
            }
            else -> error(method)
        }
    }

    /**
     * Writes the patched copy of a library game as a new game named after its SHA-256, like an
     * imported ROM; the original stays as it is.
     */
    private suspend fun applyPatch(gameId: String, patch: Selected, monitor: JobMonitor): JSONObject {
        val game = library.find(GameId(gameId)) ?: error("El juego ya no está en la biblioteca.")
        val rom = File(library.openWritable(gameId).path!!)
        val games = File(context.filesDir, "games")
        // The patch is copied to a cache file because RomPatchService works on File objects, and
        // the outer finally deletes that copy.
        val patchFile = File(context.cacheDir, "patch-${UUID.randomUUID()}.bin")
        try {
            checkNotNull(context.contentResolver.openInputStream(patch.uri)) { "No se pudo leer el parche" }.use { input ->
                patchFile.outputStream().use { output -> input.copyTo(output) }
            }
            val result = RomPatchService().apply(rom, patchFile, games, monitor)
            // The ROM's own extension is kept when it is 1 to 16 lowercase letters or digits. For
            // example "Game.GBA" gives "gba", while "x.tar-gz" gives "rom".
            val extension = rom.extension.lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,16}")) } ?: "rom"
            val target = File(games, "${result.sha256()}.$extension")
            try {
                // Only gba and nds results get a header check, and a thrown check error still
                // reaches the finally below.
                if (game.systemId == "gba" || game.systemId == "nds") validate(result.file(), game.systemId)
                // The same patched bytes already stored keep their file; the new copy is dropped.
                if (!target.isFile) check(result.file().renameTo(target)) { "No se pudo guardar el juego." }
            } finally {
                // This runs whether validation passes or not.
                result.file().delete()
            }
            val patched = GameDescriptor(
                GameId(result.sha256()),
                "${game.title} (${patch.name.substringBeforeLast('.')})".take(200),
                game.systemId,
                ResourceRef(target.absolutePath),
            )
            library.register(patched)
            changed()
            return JSONObject().put("gameId", patched.id.value).put("title", patched.title).put("sha256", result.sha256())
        } finally {
            patchFile.delete()
        }
    }

    @Throws(java.io.IOException::class)
    private fun validate(file: File, system: String) {
        val header = ByteArray(0x200)
        // read can return fewer than 0x200 bytes for a short file, or -1 for an empty one.
        val read = java.io.FileInputStream(file).use { it.read(header) }
        if (system == "gba") {
            val length = file.length()
            // Files from 0xC0 up to 0x2000000 bytes pass the length bounds, and the byte at 0xB2
            // must also equal 0x96.
            if (
                length < 0xC0 ||
                length >= 0x2000001 ||
                read < 0xC0 ||
                header[0xB2].toInt() and 0xFF != 0x96
            ) {
                throw IllegalArgumentException("El resultado no es una ROM GBA válida")
            }
            // GBA header complement check over bytes 0xA0..0xBC, stored at 0xBD
            var check = 0
            for (index in 0xA0..0xBC) check = check - (header[index].toInt() and 0xFF) and 0xFF
            // If every byte from 0xA0 to 0xBC is zero, check stays 0 and becomes (0 - 0x19) and
            // 0xFF = 0xE7, so the byte at 0xBD must be 0xE7.
            check = (check - 0x19) and 0xFF
            if (check != (header[0xBD].toInt() and 0xFF)) {
                throw IllegalArgumentException("Checksum de cabecera GBA incorrecto")
            }
        } else {
            // NDS output must supply the full 0x200-byte header.
            if (read < header.size || file.length() < 0x200) {
                throw IllegalArgumentException("ROM NDS incompleta")
            }
            // The four bytes at 0x0C must be uppercase ASCII letters or digits, so "ABCE" passes
            // and "abce" fails.
            val code = String(header, 0xC, 4, Charsets.US_ASCII)
            if (!code.all { it in 'A'..'Z' || it in '0'..'9' }) {
                throw IllegalArgumentException("Cabecera NDS no válida")
            }
        }
    }

    /**
     * A selected document, tied to the owner that picked it, with a time of -1 when unknown.
     */
    private data class Selected(
        val owner: String,
        val uri: Uri,
        val name: String,
        val time: Long
    )
}
