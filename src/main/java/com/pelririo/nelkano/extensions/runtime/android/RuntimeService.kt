/*
 * A bound service that keeps one RuntimeSession per intent data Uri and reuses it for binds with
 * the same Uri.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder

open class RuntimeService : Service() {
    private val sessions = linkedMapOf<Uri, RuntimeSession>()
    override fun onBind(intent: Intent): IBinder {
        // A bind intent with no data throws.
        val key = requireNotNull(intent.data)
        val session = sessions.getOrPut(key) { RuntimeSession(assets) }
        return session.getEndpoint()
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Closes the session when its Uri is unbound; onDestroy closes any sessions that remain.
        sessions.remove(intent.data)?.close()
        return false
    }

    override fun onDestroy() {
        sessions.values.forEach(RuntimeSession::close)
        sessions.clear()
        super.onDestroy()
    }
}
