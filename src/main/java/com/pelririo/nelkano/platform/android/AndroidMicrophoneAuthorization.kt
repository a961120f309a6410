package com.pelririo.nelkano.platform.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withTimeoutOrNull

class AndroidMicrophoneAuthorization(
    private val context: Context,
) {
    data class Request(val owner: String, internal val result: CompletableDeferred<Boolean> = CompletableDeferred()) {
        @Volatile
        internal var revoked = false
    }

    private val channel = Channel<Request>(capacity = Channel.UNLIMITED)
    private val guard = Any()
    private var pending: Request? = null
    /**
     * Requests already answered, cancelled or replaced are dropped here, so collectors only see
     * the current live one.
     */
    val requests: Flow<Request> = channel.receiveAsFlow().filter { request ->
        synchronized(guard) { pending === request && !request.revoked }
    }

    fun granted(): Boolean = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    fun pendingRequest(): Request? = synchronized(guard) { pending }

    fun answer(request: Request, allowed: Boolean) = synchronized(guard) {
        // Permission is checked again so a user's allow counts only if the system actually granted
        // the microphone.
        if (pending === request && !request.revoked) request.result.complete(allowed && granted())
    }

    fun cancel(owner: String) {
        synchronized(guard) {
            val request = pending.takeIf { it?.owner == owner } ?: return
            request.revoked = true
            request.result.complete(false)
        }
    }

    fun cancelAll() {
        synchronized(guard) {
            val request = pending ?: return
            request.revoked = true
            request.result.complete(false)
        }
    }

    /**
     * Only one request may be pending at a time; a second caller fails with microphone-permission-busy
     * instead of queueing.
     */
    suspend fun authorize(owner: String): Boolean {
        if (granted()) return true
        val request = Request(owner)
        synchronized(guard) {
            if (pending != null) error("microphone-permission-busy")
            pending = request
        }
        return try {
            // Waits at most two minutes; a timeout yields null and so a denial.
            withTimeoutOrNull(2 * 60_000L) {
                channel.send(request)
                request.result.await()
            } == true && !request.revoked && granted()
        } finally {
            // Clears the slot only if it still holds this request, so a newer request is never
            // wiped.
            synchronized(guard) { if (pending === request) pending = null }
        }
    }
}
