package com.pelririo.nelkano.platform.android

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import com.pelririo.nelkano.application.ModuleCatalogAccount
import com.pelririo.nelkano.application.ModuleCatalogCredentials
import com.pelririo.nelkano.domain.CableIceServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Nelkano account of this device: sign-in, the stored session and its refresh, the bearer
 * tokens other parts (community, streaming, reports, multiplayer) use, and image selection for
 * modules. Operations arrive through [call]; the session is kept in private preferences.
 */
class AndroidAccountGateway(private val context: Context) : ModuleCatalogAccount {
    internal val transport: AccountTransport = NelkanoAccountTransport
    internal val gate = Mutex()
    internal val avatarGate = Semaphore(4)
    private val preferences = context.getSharedPreferences("nelkano_account", Context.MODE_PRIVATE)
    internal val device: String = preferences.getString("device", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("device", it).apply() }
    /** Avatar and image bytes fetched for the signed-in account, by URL. */
    internal val resources = ConcurrentHashMap<String, ByteArray>()
    internal var lastRefreshFailure = 0L
    private val signedIn = MutableStateFlow<Int?>(null)
    /** The signed-in account uid, null when signed out. */
    val uid: StateFlow<Int?> = signedIn
    private val revision = MutableStateFlow(0L)
    /** Counts the account changes (sign-in, sign-out, another account) since start. */
    override val catalogRevision: StateFlow<Long> = revision
    internal var state: JSONObject? = preferences.getString("session", null)?.let(::JSONObject)
        set(value) {
            field = value
            val uid = value?.optInt("uid")?.takeIf { it > 0 }
            if (uid != signedIn.value) revision.value++
            signedIn.value = uid
            preferences.edit().apply { if (value == null) remove("session") else putString("session", value.toString()) }.apply()
        }
    private val imageSelections = Channel<Unit>(Channel.CONFLATED)
    private var pickedImage: CompletableDeferred<Uri?>? = null

    init {
        signedIn.value = state?.optInt("uid")?.takeIf { it > 0 }
    }

    /** One request for the system image picker per module pickImage call. */
    val requestImageSelection: Flow<Unit> = imageSelections.receiveAsFlow()
    val imageRequests: Flow<Unit> get() = requestImageSelection

    suspend fun call(owner: String, method: String, args: JSONArray): Any? =
        withContext(Dispatchers.IO) { dispatchAccountCall(method, owner, args) }

    internal fun checkResponse(response: AccountResponse) {
        if (response.status !in 200..299) {
            error(response.body.optString("message").ifBlank { "Error del servidor (HTTP ${response.status})" })
        }
    }

    /** Takes a login or refresh reply as the session; a refresh keeps the account fields it omits. */
    internal fun adopt(body: JSONObject, fresh: Boolean) {
        val user = body.optJSONObject("user") ?: JSONObject()
        val previous = if (fresh) JSONObject() else state ?: JSONObject()
        val uid = user.optInt("uid", body.optInt("uid", previous.optInt("uid")))
        require(uid > 0 && body.optString("access_token").isNotBlank()) { "Respuesta de inicio de sesión no válida" }
        state = JSONObject()
            .put("uid", uid)
            .put("access_token", body.getString("access_token"))
            .put("refresh_token", body.optString("refresh_token").ifBlank { previous.optString("refresh_token") })
            .put("expires_at", System.currentTimeMillis() + body.optLong("expires_in", 3600) * 1000)
            .put("name", user.optString("name", previous.optString("name")))
            .put("email", user.optString("email", previous.optString("email")))
            .put("errorReports", user.optBoolean("error_reports", previous.optBoolean("errorReports")))
    }

    internal fun clear() {
        state = null
        resources.clear()
    }

    internal fun snapshotView(session: JSONObject?): JSONObject = if (session == null) {
        JSONObject().put("signedIn", false)
    } else {
        JSONObject()
            .put("signedIn", true)
            .put("uid", session.getInt("uid"))
            .put("name", session.optString("name"))
            .put("email", session.optString("email"))
            .put("errorReports", session.optBoolean("errorReports"))
    }

    /** Called under [gate]; refreshes an expired session first unless [refresh] is false. */
    internal fun snapshot(refresh: Boolean = true): JSONObject {
        if (refresh) try { token(false) } catch (_: Exception) { }
        return snapshotView(state)
    }

    /**
     * A current access token, refreshed once it is within a minute of expiring or when [force]
     * is set. Called under [gate]. A refused refresh signs the account out.
     */
    private fun token(force: Boolean): String {
        val session = checkNotNull(state) { "Inicia sesión en Nelkano." }
        if (!force && session.optLong("expires_at") - 60_000 > System.currentTimeMillis()) {
            return session.getString("access_token")
        }
        val response = transport.request(
            "POST",
            "/api/nelkano/v2/auth/refresh",
            JSONObject().put("refresh_token", session.getString("refresh_token")).put("device_id", device),
            null,
        )
        if (response.status == 401 || response.status == 403) clear()
        if (response.status !in 200..299) lastRefreshFailure = System.currentTimeMillis()
        checkResponse(response)
        adopt(response.body, false)
        return state!!.getString("access_token")
    }

    /** The bearer token of account [uid]; fails when another account (or none) is signed in. */
    internal suspend fun bearer(uid: Int, fresh: Boolean = false): String = withContext(Dispatchers.IO) {
        gate.withLock {
            check(signedIn.value == uid) { "La cuenta ha cambiado" }
            token(fresh)
        }
    }

    /**
     * Renews the session (always when [force]); true when the signed-in account changed, which
     * includes a refused refresh signing it out.
     */
    suspend fun refreshSession(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        gate.withLock {
            val before = signedIn.value ?: return@withLock false
            try {
                token(force)
            } catch (_: Exception) {
            }
            signedIn.value != before
        }
    }

    /** The module catalog's bearer: the account token (renewed when [refresh]), none when signed out. */
    override suspend fun catalogCredentials(refresh: Boolean): ModuleCatalogCredentials = withContext(Dispatchers.IO) {
        gate.withLock {
            val bearer = if (state == null) null else token(refresh)
            ModuleCatalogCredentials(revision.value, bearer)
        }
    }

    /** network.request: [{accountUid, method, path, body?}] sent with this account's token → {status, body}. */
    internal fun authorized(owner: String, request: JSONObject): JSONObject {
        require(owner.isNotBlank())
        val uid = request.getInt("accountUid")
        check(signedIn.value == uid) { "La cuenta ha cambiado" }
        val method = request.optString("method", "GET")
        require(method == "GET" || method == "POST") { "invalid-method" }
        val body = request.optJSONObject("body")
        var response = transport.request(method, request.getString("path"), body, token(false))
        // An expired token is renewed once and the request repeated.
        if (response.status == 401) response = transport.request(method, request.getString("path"), body, token(true))
        return JSONObject().put("status", response.status).put("body", response.body)
    }

    /** online.request: the same call limited to the game session and signaling paths; the reply body. */
    internal suspend fun multiplayer(request: JSONObject): JSONObject = gate.withLock {
        require(request.getString("path").startsWith("/api/nelkano/game/")) { "invalid-path" }
        val response = authorized("online", JSONObject(request.toString()).apply {
            if (isNull("body")) remove("body")
        })
        val status = response.getInt("status")
        val body = response.getJSONObject("body")
        check(status in 200..299) { body.optString("message").ifBlank { "Error del servidor (HTTP $status)" } }
        body
    }

    /** An image of the account API as a data URL, fetched with the account token. */
    internal suspend fun avatar(url: String): String {
        val bytes = avatarBytes(url)
        val mime = when {
            bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
            bytes.size > 3 && bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() -> "image/webp"
            else -> "image/jpeg"
        }
        return "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /** Image bytes under the account origin (at most 4 MiB), cached until the account changes. */
    suspend fun avatarBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        resources[url]?.let { return@withContext it }
        require(url.startsWith(NelkanoAccountTransport.ORIGIN + "/")) { "invalid-image-url" }
        val uid = checkNotNull(signedIn.value) { "Inicia sesión en Nelkano." }
        val token = bearer(uid)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "image/*")
            connection.setRequestProperty("Authorization", "Bearer $token")
            check(connection.responseCode in 200..299) { "No se pudo cargar la imagen (HTTP ${connection.responseCode})" }
            connection.inputStream.use { it.readBounded(4 * 1024 * 1024) }.also { resources[url] = it }
        } finally {
            connection.disconnect()
        }
    }

    /** resources.pickImage: asks the activity for the picker and returns the chosen image as a data URL, or null. */
    internal suspend fun pickImage(owner: String): String? {
        require(owner.isNotBlank())
        val request = CompletableDeferred<Uri?>()
        pickedImage?.complete(null)
        pickedImage = request
        imageSelections.trySend(Unit)
        val uri = awaitPickedUri(request) ?: return null
        return withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val mime = resolver.getType(uri) ?: "image/jpeg"
            require(mime.startsWith("image/")) { "invalid-image" }
            val bytes = checkNotNull(resolver.openInputStream(uri)).use { it.readBounded(4 * 1024 * 1024) }
            "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }

    fun imageSelected(uri: Uri?) {
        pickedImage?.complete(uri)
        pickedImage = null
    }

    fun cancelImageSelection() = imageSelected(null)

    /** Streaming calls use the account token; [fresh] renews it first. */
    suspend fun streamingToken(uid: Int, fresh: Boolean = false): String = bearer(uid, fresh)

    fun streamingUid(): Int? = signedIn.value

    /** The signed-in uid with this device's description, for the streaming signaling client. */
    fun streamingIdentity(): Pair<Int, JSONObject> = Pair(
        checkNotNull(signedIn.value) { "Inicia sesión en Nelkano." },
        JSONObject().put("id", device).put("platform", "android").put("name", Build.MODEL),
    )

    /** The ICE servers endpoint for account [uid]. */
    suspend fun streamingIce(uid: Int): JSONObject = withContext(Dispatchers.IO) {
        val response = transport.request("GET", "/api/nelkano/stream/ice-config", null, bearer(uid))
        checkResponse(response)
        response.body
    }

    /** ICE servers for a multiplayer link, from the same endpoint; [players] must be at least 2. */
    suspend fun multiplayerIce(players: Int): List<CableIceServer> {
        require(players >= 2)
        val uid = checkNotNull(signedIn.value) { "Inicia sesión en Nelkano." }
        val servers = streamingIce(uid).optJSONArray("iceServers") ?: JSONArray()
        return List(servers.length()) { index ->
            val server = servers.getJSONObject(index)
            val urls = server.optJSONArray("urls")?.let { list -> List(list.length(), list::getString) }
                ?: listOf(server.getString("urls"))
            CableIceServer(urls, server.optString("username"), server.optString("credential"))
        }
    }

    suspend fun reportToken(uid: Int): String = bearer(uid)

    fun reportDeviceId(): String = device
}
