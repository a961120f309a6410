/*
 * Wraps a Steam client that connects to CM servers over web sockets and exposes connect, log-on
 * and license retrieval as suspend calls. Each handler subscribed on the callback manager
 * completes a deferred, and the suspend methods await that deferred with a timeout. The callback
 * pump starts inside connect, so connect must run before logOn or licenses can see any result. A
 * disconnect after a successful connection fails any pending log-on and license waits. Closing the
 * connection drops the subscriptions, disconnects the client and cancels the pump's scope.
 */
package steam.android

import `in`.galtano.javasteam.enums.EResult
import `in`.galtano.javasteam.networking.steam3.ProtocolTypes
import `in`.galtano.javasteam.steam.discovery.ServerRecord
import `in`.galtano.javasteam.steam.discovery.SmartCMServerList
import `in`.galtano.javasteam.steam.handlers.steamapps.License
import `in`.galtano.javasteam.steam.handlers.steamapps.callback.LicenseListCallback
import `in`.galtano.javasteam.steam.handlers.steamuser.LogOnDetails
import `in`.galtano.javasteam.steam.handlers.steamuser.SteamUser
import `in`.galtano.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback
import `in`.galtano.javasteam.steam.steamclient.SteamClient
import `in`.galtano.javasteam.steam.steamclient.callbackmgr.CallbackManager
import `in`.galtano.javasteam.steam.steamclient.callbacks.ConnectedCallback
import `in`.galtano.javasteam.steam.steamclient.callbacks.DisconnectedCallback
import `in`.galtano.javasteam.steam.steamclient.configuration.SteamConfiguration

import java.io.Closeable

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A Steam connection over web sockets.
 */
@Suppress("MemberVisibilityCanBePrivate")
class SteamClientConnection : Closeable {
    val client: SteamClient = SteamClient(
        SteamConfiguration.create {
            it.withProtocolTypes(ProtocolTypes.WEB_SOCKET)
            it.withHttpClient(SteamNetwork.http)
            it.withServerListProvider(SteamNetwork.servers)
            // Each connection attempt gets a new SteamSocket built on the shared SteamNetwork
            // sockets.
            it.withConnectionFactory { _, _ -> SteamSocket(SteamNetwork.sockets) }
        },
    )

    private val callbacks = CallbackManager(client)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var connected = CompletableDeferred<Boolean>()
    /**
     * These complete at most once for the object's lifetime, so a second logOn or licenses call
     * returns the first outcome.
     */
    private val loggedOn = CompletableDeferred<LoggedOnCallback>()
    private val licenses = CompletableDeferred<List<License>>()
    private val user = checkNotNull(client.getHandler<SteamUser>())

    private val subscriptions = listOf(
        callbacks.subscribe<ConnectedCallback> { connected.complete(true) },
        callbacks.subscribe<LoggedOnCallback> { loggedOn.complete(it) },
        callbacks.subscribe<LicenseListCallback> {
            if (it.result == EResult.OK) {
                licenses.complete(it.licenseList)
            } else {
                licenses.completeExceptionally(SteamConnectionException(it.result))
            }
        },
        callbacks.subscribe<DisconnectedCallback> {
            // complete returns false when the deferred is already done, which means the link had
            // come up (or had already failed). Only then do the log-on and license waits get
            // failed.
            if (!connected.complete(false)) {
                val exception = SteamConnectionException(null)
                loggedOn.completeExceptionally(exception)
                licenses.completeExceptionally(exception)
            }
        },
    )

    /**
     * Connects to a Steam CM server.
     *
     * @throws SteamConnectionException if a connection could not be established
     */
    suspend fun connect() {
        scope.launch {
            // Pumps callbacks on the IO scope until close cancels it; without this loop none of
            // the deferreds would ever complete.
            while (isActive) callbacks.runWaitCallbackAsync()
        }

        val fastServers = client.servers.allEndPoints
            .filter { it.protocolTypes.contains(ProtocolTypes.WEB_SOCKET) }
            .sortedBy { it.port != 443 }

        // For example, with fast servers A, B, C this gives A, B, default, C; distinct().take(3)
        // then tries A, B and the default.
        val severList = fastServers.take(2) +
                ServerRecord.createWebSocketServer(SmartCMServerList.getDefaultServerWebSocket()) +
                fastServers.drop(2)

        for (server in severList.distinct().take(3)) {
            connected = CompletableDeferred()
            client.connect(server)
            when (withTimeoutOrNull(12.seconds) { connected.await() }) {
                true -> return
                // The server disconnected before a connection was confirmed, so the code pauses
                // briefly and moves on to the next server.
                false -> delay(250.milliseconds)
                null -> {
                    client.disconnect()
                    // After a timeout, the code waits for the disconnect callback to settle the
                    // deferred before the next attempt. If it never arrives, the loop stops
                    // trying.
                    if (withTimeoutOrNull(1.seconds) { connected.await() } == null) break
                }
            }
        }

        throw SteamConnectionException(null)
    }

    /**
     * Logs on with the given username and access token and returns the user's Steam ID.
     *
     * @throws SteamConnectionException if the log on was not successful
     */
    suspend fun logOn(username: String, token: String) = LogOnDetails().run {
        this.username = username
        accessToken = token
        shouldRememberPassword = true
        user.logOn(this)

        // A log-on that gets no answer within 25 seconds ends with a coroutine timeout exception
        // rather than SteamConnectionException.
        val result = withTimeout(25.seconds) { loggedOn.await() }
        if (result.result == EResult.OK) {
            // The Steam ID is returned as its 64-bit numeric form.
            checkNotNull(result.clientSteamID).convertToUInt64()
        } else {
            throw SteamConnectionException(result.result)
        }
    }

    /**
     * Waits for the licenses of the user.
     *
     * @throws SteamConnectionException if the licenses could not be retrieved
     */
    suspend fun licenses(): List<License> {
        return withTimeout(30.seconds) { licenses.await() }
    }

    override fun close() {
        // Subscriptions are closed first, so the disconnect that follows no longer reaches the
        // handlers.
        subscriptions.forEach(Closeable::close)
        client.disconnect()
        scope.cancel()
    }
}

/**
 * This is true only for these four results; any other value, including null, gives false.
 */
internal fun EResult?.isExpiredSteamSession(): Boolean =
    this == EResult.InvalidPassword || this == EResult.Expired ||
        this == EResult.Revoked || this == EResult.AccessDenied
