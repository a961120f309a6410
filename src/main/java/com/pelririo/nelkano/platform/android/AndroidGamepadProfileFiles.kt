/*
 * Brokers one document-picker exchange at a time to export or import a gamepad profile as JSON.
 * transfer records its request as pending and hands it over the channel to whoever collects
 * requests. It then suspends until selected or cancel completes the request, or until two minutes
 * pass. The chosen content URI is written or read on the IO dispatcher, and the pending slot is
 * cleared afterwards.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Charsets

class AndroidGamepadProfileFiles(private val context: Context) {
    /**
     * Only cancel sets revoked, so transfer can tell a cancellation apart from a URI that arrived
     * just before it.
     */
    data class Request(val export: Boolean, internal val result: CompletableDeferred<Uri?> = CompletableDeferred()) {
        @Volatile internal var revoked: Boolean = false
    }
    /**
     * With RENDEZVOUS, send in transfer suspends until a collector takes the request, and that
     * wait counts toward the timeout.
     */
    private val channel = Channel<Request>(Channel.RENDEZVOUS)
    val requests: Flow<Request> = channel.receiveAsFlow()
    private val guard = Any()
    /**
     * Holds the owner tag and request while a transfer runs; read and written only under guard.
     */
    private var pending: Pair<String?, Request>? = null

    fun pendingRequest(): Request? = synchronized(guard) { pending?.second }
    fun selected(request: Request, uri: Uri?) = synchronized(guard) {
        // The identity check ignores results for a request that is no longer pending, such as one
        // that already timed out.
        if (pending?.second === request) request.result.complete(uri)
    }

    fun cancel(owner: String? = null) {
        synchronized(guard) {
            // A null owner cancels whatever is pending; otherwise only a request with that owner
            // is cancelled.
            if (owner != null && pending?.first != owner) return
            pending?.second?.also {
                it.revoked = true
                it.result.complete(null)
            }
        }
    }

    suspend fun transfer(owner: String?, export: Boolean, value: JSONObject? = null): JSONObject {
        val bytes = value?.toString()?.toByteArray(Charsets.UTF_8)
        // Profiles are limited to 96 KiB
        require(!export || (bytes != null && bytes.size <= 98_304)) { "El perfil supera 96 KiB" }
        val request = Request(export)
        synchronized(guard) {
            // A second transfer while one is open throws instead of replacing the first.
            check(pending == null) { "Ya hay un selector abierto" }
            pending = owner to request
        }
        try {
            // Null comes from the timeout or from a pick completed with null; both report
            // cancelled.
            val uri = withTimeoutOrNull(120_000) {
                channel.send(request)
                request.result.await()
            }
            if (uri == null) return JSONObject().put("cancelled", true)
            if (request.revoked) return JSONObject().put("cancelled", true)
            require(uri.scheme == "content") { "Escoge un documento" }
            return withContext(Dispatchers.IO) {
                if (export) {
                    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes!!) }
                        ?: error("No se pudo escribir el perfil")
                    JSONObject().put("saved", true)
                } else {
                    val body = context.contentResolver.openInputStream(uri)?.use { it.readBounded(98_304) }
                        ?: error("No se pudo leer el perfil")
                    val root = try {
                        JSONObject(String(body, Charsets.UTF_8))
                    } catch (_: JSONException) {
                        error("El archivo de perfiles no contiene JSON válido")
                    }
                    JSONObject().put("state", root)
                }
            }
        } finally {
            synchronized(guard) {
                // It clears only its own entry, so it never drops a later request.
                if (pending?.second === request) pending = null
            }
        }
    }
}
