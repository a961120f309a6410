/*
 * Carries Steam connection traffic over an OkHttp WebSocket opened on a cmsocket path of the given
 * endpoint, and hands each binary frame to the Connection's message handler. Listener callbacks,
 * send and disconnect all end in finish, which an atomic flag lets run once: it cancels the socket
 * and reports one disconnect. After that, late opens, messages and failures are ignored.
 */
package steam.android

import android.util.Log
import `in`.galtano.javasteam.networking.steam3.Connection
import `in`.galtano.javasteam.networking.steam3.NetMsgEventArgs
import `in`.galtano.javasteam.networking.steam3.ProtocolTypes
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** [Connection] over an OkHttp WebSocket. */
internal class SteamSocket(
    private val http: OkHttpClient,
) : Connection() {

    private var endpoint: InetSocketAddress? = null
    @Volatile private var socket: WebSocket? = null
    /**
     * Set only by finish; once true, no callback reports connect, message or failure again.
     */
    private val finished = AtomicBoolean()

    override val currentEndPoint: InetSocketAddress? get() = endpoint
    override val protocolTypes: ProtocolTypes get() = ProtocolTypes.WEB_SOCKET
    override val localIP: InetAddress? get() = null

    override fun connect(endPoint: InetSocketAddress, timeout: Int) {
        endpoint = endPoint
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(endPoint.hostString)
            .port(endPoint.port)
            .addPathSegment("cmsocket")
            .addPathSegment("")
            .build()
        val webSocket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (finished.get()) return
                socket = webSocket
                onConnected()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!finished.get()) onNetMsgReceived(NetMsgEventArgs(bytes.toByteArray(), endPoint))
            }

            // Answers the peer's close with the normal close code 1000 and ends the connection as
            // not user-initiated.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                finish(userInitiated = false)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (finished.get()) return
                // Log only the exception class and the HTTP code, never the endpoint.
                Log.w("AppSteam", "Steam socket failed (${t.javaClass.simpleName}, HTTP ${response?.code ?: 0})")
                finish(userInitiated = false)
            }
        })
        // If finish already ran before newWebSocket returned, the new socket is cancelled instead
        // of stored, so it cannot outlive the disconnect.
        if (finished.get()) webSocket.cancel() else socket = webSocket
    }

    override fun disconnect(userInitiated: Boolean) = finish(userInitiated)

    private fun finish(userInitiated: Boolean) {
        if (finished.compareAndSet(false, true)) {
            socket?.cancel()
            onDisconnected(userInitiated)
        }
    }

    override fun send(data: ByteArray) {
        // A missing socket, or a send that OkHttp refuses because the socket is closing or its
        // queue is full, ends the connection.
        if (socket?.send(data.toByteString()) != true) finish(userInitiated = false)
    }
}
