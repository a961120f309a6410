/*
 * Handles the error-report operations for a game: it lists reportable save states, leases a copy
 * of a state or native save into a cache directory, builds diagnostics, and uploads a multipart
 * report. Every request goes through call with an owner string and a method name, and every method
 * except reports.release first checks the signed-in account through identity. reports.acquire
 * records each leased file's id, hash and size, and reports.postMultipart accepts only parts that
 * match that record and the files on disk. Leases and the open upload connection are tracked per
 * owner and discarded by release or drop. The granted callback is checked again before a lease is
 * stored and before and during an upload.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.os.Build
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.community.ReportGameLabel
import com.pelririo.nelkano.domain.AUTO_SAVE_SLOT
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.LibraryRepository
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * autoSave is read only when diagnostics are built, ps1Serial receives a content path on behalf of
 * ReportGameLabel, and upload defaults to ReportMultipartTransport.send.
 */
internal class AndroidReportOperations(
    context: Context,
    private val library: LibraryRepository,
    private val resources: AndroidGameResources,
    private val sessions: SessionOwner,
    private val account: AndroidAccountGateway,
    private val autoSave: () -> Boolean,
    private val appVersion: String,
    private val appBuild: Int,
    private val upload: ReportUpload = ReportUpload { token, metadata, state, screenshot, attach ->
        ReportMultipartTransport.send(token, metadata, state, screenshot, attach)
    },
    private val ps1Serial: (String) -> String = { "" },
) {
    // One leased attachment: slot is -1 for a native save and the state slot otherwise, and value
    // is the JSON handed to the caller that later serves as the reference for checking upload
    // parts.
    private data class Lease(
        val owner: String,
        val uid: Int,
        val gameId: String,
        val slot: Int,
        val directory: File,
        val value: JSONObject,
    )
    // The root is created at construction, so each lease can make its own subdirectory with a
    // plain mkdir.
    private val root = File(context.cacheDir, "report-attachments").apply { mkdirs() }
    // Keyed by the lease UUID, which is also the directory name under root.
    private val leases = ConcurrentHashMap<String, Lease>()
    // Holds at most one connection per owner; a new upload replaces it.
    private val connections = ConcurrentHashMap<String, HttpURLConnection>()
    private val nativeSaves = AndroidReportNativeSaves(sessions)
    init {
        // Lease directories are named by UUID; any left over from an earlier run are removed.
        root.listFiles()
            ?.filter { it.isDirectory && it.name.matches(Regex("[a-f0-9-]{36}")) }
            ?.forEach(File::deleteRecursively)
    }

    // Disconnects the owner's running upload, if any, then deletes every lease the owner holds.
    // The matching entries are collected into a list before each one is dropped.
    fun release(owner: String) {
        connections.remove(owner)?.disconnect()
        leases.entries.filter { it.value.owner == owner }.forEach { drop(it.key, owner) }
    }

    // An unknown id returns quietly. An owner mismatch throws and leaves the lease and its files
    // in place.
    private fun drop(id: String, owner: String) {
        val lease = leases[id] ?: return
        require(lease.owner == owner) { "resource-owner-mismatch" }
        leases.remove(id)?.directory?.deleteRecursively()
    }

    // Fails unless the account snapshot has a positive uid and errorReports set to true.
    private suspend fun identity(): Int {
        val snapshot = account.call("reports", "account.snapshot", JSONArray()) as JSONObject
        require(snapshot.optInt("uid") > 0) { "Inicia sesión en tu cuenta Nelkano antes de reportar un error." }
        require(snapshot.optBoolean("errorReports")) { "Tu cuenta no puede enviar reportes de error." }
        return snapshot.getInt("uid")
    }

    // Runs on the IO dispatcher. reports.release is handled before identity, so a lease can still
    // be freed when the account check would fail.
    suspend fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean = { true }): Any = withContext(Dispatchers.IO) {
        check(granted()) { "module-revoked" }
        if (method == "reports.release") {
            drop(args.getString(0), owner)
            return@withContext true
        }
        val uid = identity()
        when (method) {
            "reports.acquire" -> {
                val command = args.getJSONObject(0)
                val game = library.find(GameId(command.getString("gameId"))) ?: error("game-unavailable")
                // RPG Maker games attach a native save instead of a numbered slot, and slot -1
                // records that in the lease.
                val nativeSave = game.systemId == "rpgmaker"
                val slot = if (nativeSave) -1 else command.getInt("slot")
                val matches = if (nativeSave) {
                    command.optString("kind") == "native_save"
                } else {
                    // stateId must be "<gameId>:<slot>"; for example, game abc with slot 3 needs
                    // "abc:3". Slots outside 0..6 are rejected.
                    slot in 0..6 && command.getString("stateId") == "${game.id.value}:$slot"
                }
                require(matches) { "stale-state" }
                // An owner may hold at most two leases, so a third acquire fails until one is
                // released.
                require(leases.count { it.value.owner == owner } < 2) { "resource-limit" }
                val id = UUID.randomUUID().toString()
                val directory = File(root, id).apply { mkdir() }
                // Any failure before the lease is stored, including a revocation, deletes the new
                // directory so no unowned files remain.
                try {
                    if (nativeSave) {
                        val acquired = nativeSaves.acquire(game.id, command, File(directory, "native-save.bin"))
                        val sha = ReportMultipartTransport.sha(File(directory, "native-save.bin"))
                        val nativeResource = JSONObject()
                            .put("id", "$id:native-save.bin")
                            .put("version", sha)
                            .put("sha256", sha)
                            .put("size", File(directory, "native-save.bin").length())
                        val value = JSONObject()
                            .put("id", command.getString("stateId"))
                            .put("gameId", game.id.value)
                            .put("version", acquired.getString("version"))
                            .put("kind", "native_save")
                            .put("filename", acquired.getString("filename"))
                            .put("lease", id)
                            .put("native_save", nativeResource)
                            .put("screenshot", JSONObject.NULL)
                        // Checked again after the file copy, so a revocation during the copy
                        // stores nothing and the catch removes the files.
                        check(granted()) { "module-revoked" }
                        leases[id] = Lease(owner, uid, game.id.value, -1, directory, value)
                        // The value is re-parsed from text, so the caller gets a copy and cannot
                        // change the stored lease value.
                        return@withContext JSONObject(value.toString())
                    }
                    // Writes the state and any screenshot into the lease directory; null means the
                    // slot no longer exists.
                    val state = resources.reportState(game.id, slot, directory) ?: error("stale-state")
                    // The version must equal the one the caller got from reports.list, which
                    // catches a slot overwritten since then.
                    require(state.getString("version") == command.getString("version")) {
                        "El slot ha cambiado. Abre de nuevo el formulario."
                    }
                    val shot = state.isNull("screenshotSha256").not()
                    val value = JSONObject()
                        .put("id", command.getString("stateId"))
                        .put("gameId", game.id.value)
                        .put("slot", slot)
                        .put("version", command.getString("version"))
                        .put("lease", id)
                        .put("state", resourceEntry(id, directory, "state.bin", state.getString("stateSha256")))
                        .put("screenshot", if (shot) resourceEntry(id, directory, "screenshot.png", state.getString("screenshotSha256")) else JSONObject.NULL)
                    check(granted()) { "module-revoked" }
                    leases[id] = Lease(owner, uid, game.id.value, slot, directory, value)
                    return@withContext JSONObject(value.toString())
                } catch (error: Throwable) {
                    directory.deleteRecursively()
                    throw error
                }
            }
            "reports.postMultipart" -> {
                val command = args.getJSONObject(0)
                // accountId is compared with the uid fetched for this call, so a report is refused
                // after an account switch, and the lease's own uid is also checked below.
                require(command.getString("path") == "/api/nelkano/error-reports" && command.getString("accountId") == uid.toString()) { "account-changed" }
                val lease = leases[command.getString("lease")] ?: error("invalid-lease")
                require(lease.owner == owner && lease.uid == uid) { "resource-owner-mismatch" }
                val parts = command.getJSONArray("parts")
                // The parts are metadata, then the state or native save, then an optional
                // screenshot.
                require(parts.length() in 2..3)
                val metadataPart = parts.getJSONObject(0)
                // The metadata text is limited to 32,768 characters before it is parsed.
                require(metadataPart.getString("name") == "metadata" && metadataPart.getString("text").length <= 32_768)
                val metadata = JSONObject(metadataPart.getString("text"))
                val native = lease.slot == -1
                val stateName = if (native) "native_save" else "state"
                val state = File(lease.directory, if (native) "native-save.bin" else "state.bin")
                // The screenshot is used only when a third part is declared and the file exists.
                val screenshot = File(lease.directory, "screenshot.png").takeIf { parts.length() == 3 && it.isFile }
                // Every declared part must match the resource recorded for the lease and the file on disk.
                for (index in 1 until parts.length()) {
                    val part = parts.getJSONObject(index)
                    val name = if (index == 1) stateName else "screenshot"
                    require(part.getString("name") == name)
                    // A lease without a screenshot stores JSONObject.NULL, so getJSONObject throws
                    // here for any declared screenshot part.
                    val entry = lease.value.getJSONObject(name)
                    val resource = part.getJSONObject("resource")
                    require(entry.getLong("size") == resource.getLong("size") && listOf("id", "version", "sha256").all { entry.getString(it) == resource.getString(it) }) { "invalid-resource" }
                    // The elvis applies only to the screenshot branch: a declared screenshot with
                    // no file fails.
                    val file = if (index == 1) state else screenshot ?: error("invalid-screenshot")
                    // The file is hashed again, so content changed on disk after acquire is
                    // rejected.
                    require(file.length() == entry.getLong("size") && ReportMultipartTransport.sha(file) == entry.getString("sha256")) { "invalid-resource" }
                }
                require(metadata.getString(if (native) "native_save_sha256" else "state_sha256") == lease.value.getJSONObject(stateName).getString("sha256")) { "invalid-metadata" }
                if (native) {
                    require(metadata.optString("attachment_type") == "native_save"
                        && metadata.optString("system") == "RPG_MAKER"
                        && metadata.optString("state_format") == "rpgmaker-native-save"
                        && metadata.optString("native_save_filename") == lease.value.getString("filename")
                        && !metadata.has("slot")
                    ) { "invalid-metadata" }
                } else {
                    // AUTO_SAVE_SLOT must be reported as slot 0; any other slot must be reported
                    // as its own number.
                    require(!metadata.has("attachment_type") && metadata.getInt("slot") == if (lease.slot == AUTO_SAVE_SLOT) 0 else lease.slot) { "invalid-metadata" }
                }
                // A report token is requested for the current uid on every upload.
                val token = account.reportToken(uid)
                check(granted()) { "module-revoked" }
                // The callback stores a non-null connection so release can disconnect it, and a
                // null clears the entry. If access was revoked by the time the connection arrives,
                // it is disconnected and the upload aborts. Whatever send returns is the result of
                // call.
                upload.send(token, metadata, state, screenshot) { connection ->
                    if (connection == null) connections.remove(owner)
                    else {
                        connections[owner] = connection
                        if (!granted()) {
                            connections.remove(owner)?.disconnect()
                            throw IllegalStateException("module-revoked")
                        }
                    }
                }
            }
            "reports.diagnostics" -> {
                val game = library.find(GameId(args.getString(0))) ?: error("game-unavailable")
                // Diagnostics need a running session for this same game, because the volume and
                // screen mode come from it.
                val active = (sessions.state.value as? SessionState.Active)
                    ?.takeIf { it.game.id == game.id }
                    ?: error("no-active-game")
                // Known system ids are mapped to report names; any other id is upper-cased, so
                // snes becomes SNES.
                val system = when (game.systemId) {
                    "md" -> "MEGADRIVE"
                    "gbc", "gb" -> "GAME_BOY"
                    "gg" -> "GAME_GEAR"
                    "ngp" -> "NEO_GEO_POCKET"
                    "sms" -> "MASTER_SYSTEM"
                    "3ds" -> "N3DS"
                    "fds" -> "FAMICOM"
                    "rpgmaker" -> "RPG_MAKER"
                    else -> game.systemId.uppercase(Locale.ROOT)
                }
                // The content path is passed to ReportGameLabel along with the RPG Maker title
                // reader and the ps1Serial lookup.
                val content = File(resources.path(game.content))
                JSONObject()
                    .put("system", system)
                    .put(
                        "game_label",
                        ReportGameLabel.resolve(
                            system,
                            content.path,
                            ReportGameLabel::readRpgMakerTitle,
                            { ps1Serial(it.path) },
                        ),
                    )
                    .put("rom_hash", "${system.lowercase(Locale.ROOT)}-${game.id.value.take(16)}")
                    .put("app_version", appVersion)
                    .put("app_build", appBuild)
                    .put("core_version", "$system@$appVersion")
                    .put("state_format", "state")
                    .put("device_id", account.reportDeviceId())
                    .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    .put("android_version", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    .put("abis", Build.SUPPORTED_ABIS.joinToString(","))
                    .put("gpu", "")
                    .put("backend", if (system == "N3DS" || system == "SWITCH") "vulkan" else game.systemId)
                    .put("settings", JSONObject()
                        .put("emulator_volume", active.volume)
                        .put("autosave_enabled", autoSave())
                        .put("screen_mode", (active.presentation?.screenMode ?: 0).toString()))
            }
            "reports.list" -> {
                val game = library.find(GameId(args.getString(0))) ?: error("game-unavailable")
                // Native saves are listed by AndroidReportNativeSaves. Other games list every slot
                // whose report state exists, with the id and version that acquire later checks.
                if (game.systemId == "rpgmaker") {
                    nativeSaves.list(game.id)
                } else {
                    val slots = resources.slots(game.id)
                    JSONArray(slots.mapNotNull { slot ->
                        val reportState = resources.reportState(game.id, slot) ?: return@mapNotNull null
                        JSONObject()
                            .put("id", reportState.getString("id"))
                            .put("version", reportState.getString("version"))
                            .put("slot", slot)
                    })
                }
            }
            else -> error("unknown-report-operation")
        }
    }

    // Id is "<lease>:<name>", and version and sha256 both carry the given hash. Size is read from
    // the file already written into the directory, and a missing file gives 0.
    private fun resourceEntry(id: String, directory: File, name: String, sha: String) = JSONObject()
        .put("id", "$id:$name")
        .put("version", sha)
        .put("sha256", sha)
        .put("size", File(directory, name).length())
}
