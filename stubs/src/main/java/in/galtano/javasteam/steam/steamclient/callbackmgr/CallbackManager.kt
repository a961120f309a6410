// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.steamclient.callbackmgr

import `in`.galtano.javasteam.steam.steamclient.SteamClient
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/** Hands the client's callbacks, in order, to the subscribers of their type. */
class CallbackManager(private val client: SteamClient) {
    val subscribers = CopyOnWriteArrayList<Pair<Class<*>, (CallbackMsg) -> Unit>>()

    inline fun <reified T : CallbackMsg> subscribe(noinline callback: (T) -> Unit): Closeable {
        val entry: Pair<Class<*>, (CallbackMsg) -> Unit> = T::class.java to { message -> callback(message as T) }
        subscribers.add(entry)
        return Closeable { subscribers.remove(entry) }
    }

    /** Waits for the next callback and runs its subscribers. */
    suspend fun runWaitCallbackAsync() {
        val message = client.callbacks.receive()
        subscribers.filter { it.first.isInstance(message) }.forEach { it.second(message) }
    }
}
