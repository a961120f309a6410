/*
 * Runs one online PS1 match between two friends on top of the active emulator session. Every
 * request enters through call, which is serialized by a mutex and checks the session before it
 * reports status, starts a background coroutine or tears the match down. The coroutine opens a
 * rendezvous connection, negotiates timing, swaps the start state and memory cards, mounts them
 * and then hands play to an input link. Each step that touches the session first takes the same
 * mutex and checks that the match is still current. finish clears the match and keeps a final
 * status for the owner and session it ended.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.domain.SharedConsoleStart
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns an online PS1 match. The caller only declares the role and friend. This
 * class checks the session, derives the room from the game digest, negotiates
 * timing, exchanges the start state and memory cards, and only then starts the
 * per-frame input link.
 */
internal class Ps1NetplayOperations(
    private val sessions: SessionOwner,
    private val scope: CoroutineScope,
    private val rendezvous: FriendCableRendezvous,
    private val digest: suspend (GameDescriptor) -> String
) {
    /** One active online PS1 game bound to its owner and exact session. */
    private class Match(
        val owner: String,
        val reference: SessionReference,
        val friendUid: Int,
        val role: String,
        val granted: () -> Boolean
    ) {
        /**
         * Set by call after launch; finish cancels it unless finish is already running inside this
         * job.
         */
        var job: Job? = null
        var link: Ps1InputLink? = null
        var peer: FriendCableRendezvous.Connection? = null
        var timing: Ps1NetplayWire.Timing? = null
        /**
         * Holds up to 256 packets from the rendezvous callback; when it is full, the callback's
         * check throws instead of blocking.
         */
        val incoming = Channel<ByteArray>(256)
        /**
         * phase and message are what status reports; run moves them from connecting to preparing
         * to playing.
         */
        var phase = "connecting"
        var message = "Esperando a que tu amigo pulse Partida online…"
    }

    /**
     * At most one match exists across all owners; call rejects any request from a different owner
     * or session while it is set.
     */
    private var current: Match? = null
    /**
     * Keeps the owner and session of the last ended match, so a later status call for that same
     * pair gets its outcome instead of plain idle.
     */
    private var previous: Pair<String, SessionReference>? = null
    /**
     * status hands out a copy parsed from its text, so callers cannot change the stored object.
     */
    private var previousStatus = idle()
    /**
     * Serializes call, release and the session-changing steps of run, so current cannot change
     * halfway through one of them.
     */
    private val gate = Mutex()

    private fun idle() = JSONObject()
        .put("supported", true)
        .put("active", false)
        .put("phase", "idle")

    /**
     * If the link has not advanced for more than PAUSE_VISIBLE_NS, phase becomes waiting; for
     * example, with advancedAt 300 ms ago the stored phase playing is reported as waiting.
     */
    private fun status(match: Match): JSONObject =
        JSONObject()
            .put("supported", true)
            .put("active", true)
            .put("phase", match.phase)
            .put("role", match.role)
            .put("message", match.message)
            .also { json -> match.timing?.let {
                json.put("delayFrames", it.delayFrames).put("refreshHz", it.refreshHz)
            } }
            .also { if (match.link != null &&
                    System.nanoTime() - match.link!!.advancedAt > PAUSE_VISIBLE_NS) {
                it.put("phase", "waiting")
                    .put("message", "Esperando entradas del otro jugador…")
            } }

    /**
     * Compares the whole reference, so a new generation of the same session id counts as a
     * different game.
     */
    private fun isCurrentGame(match: Match): Boolean =
        (sessions.state.value as? SessionState.Active)?.session == match.reference

    private fun checkCurrent(match: Match) {
        // All three must hold: this exact match is still current, the session has not changed, and
        // the module is still granted.
        check(current === match && isCurrentGame(match) && match.granted()) {
            "La partida o el módulo han cambiado."
        }
    }

    suspend fun call(
        owner: String,
        method: String,
        args: JSONArray,
        granted: () -> Boolean
    ): JSONObject = gate.withLock {
        check(granted()) { "module-revoked" }
        // connect takes the session target plus an options object; every other method takes only
        // the target.
        require(args.length() == if (method == "localLink.connect") 2 else 1)
        val target = args.getJSONObject(0)
        val reference = SessionReference(target.getString("id"), target.getLong("generation"))
        val active = sessions.state.value as? SessionState.Active
            ?: throw IllegalStateException("session-unavailable")
        check(active.session == reference && active.game.systemId == "ps1") { "stale-session" }
        val supported = sessions.synchronizedConsoleSupported(reference)
        // Answered before the support check, so callers learn supported=false without getting an
        // error.
        if (method == "localLink.capabilities") {
            return@withLock JSONObject()
                .put("supported", supported)
                .put("systemId", "ps1")
                .put("players", 2)
                .put("protocol", "ps1-lockstep-v1")
                .put("transport", "webrtc-friends")
        }
        check(supported) { "Este core de PS1 no admite partida online." }
        val existing = current
        // Only the same owner on the same session may query or reconnect while a match exists.
        check(existing == null ||
            (existing.owner == owner && existing.reference == reference)) {
            "Ya hay una conexión de PS1."
        }
        when (method) {
            "localLink.status" -> existing?.let(::status) ?:
                previous?.takeIf { it == owner to reference }?.let { JSONObject(previousStatus.toString()) }
                    ?: idle()
            "localLink.connect" -> {
                val options = args.getJSONObject(1)
                val friendUid = options.getInt("friendUid")
                val role = options.getString("role")
                require(friendUid > 0 && role in setOf("host", "guest") &&
                    options.getInt("players") == 2)
                // Repeating connect with the same friend and role does nothing new and returns the
                // live status.
                if (existing != null) {
                    check(existing.friendUid == friendUid && existing.role == role) {
                        "Cierra primero la conexión de PS1."
                    }
                    status(existing)
                } else {
                    check(!active.sharedConsolePlay && !active.localLinkPlay) {
                        "Cierra primero la partida compartida."
                    }
                    // Throws if the scope is already cancelled, before the match is stored as
                    // current without a job behind it.
                    scope.coroutineContext.ensureActive()
                    val match = Match(owner, reference, friendUid, role, granted)
                    current = match
                    previous = null
                    match.job = scope.launch(Dispatchers.IO) { run(match, active.game) }
                    status(match)
                }
            }
            "localLink.stop" -> {
                // With no match, stop still succeeds and returns idle.
                existing?.let { finish(it) }
                idle()
            }
            else -> error("unknown-ps1-netplay-operation")
        }
    }

    private suspend fun run(match: Match, game: GameDescriptor) {
        var endError: String? = null
        try {
            // Both players must derive the same room from their game, so only matching games meet.
            val room = digest(game)
            val peer = rendezvous.open(
                match.owner,
                match.friendUid,
                match.role,
                room,
                { match.granted() && isCurrentGame(match) },
                { packet ->
                    require(packet.size in 1..12001)
                    check(match.incoming.trySend(packet).isSuccess) { "El canal de PS1 excedió su límite." }
                },
                { error -> match.incoming.close(IllegalStateException(error)) },
                FriendCableRendezvous.Room.PS1
            )
            // The inner try closes the peer however the handshake or the match ends.
            try {
                gate.withLock {
                    checkCurrent(match)
                    match.peer = peer
                    match.phase = "preparing"
                    match.message = "Sincronizando la partida de PS1…"
                }
                val wire = Ps1NetplayWire(peer.peer, match.incoming)
                // Role 0 is the host.
                val host = peer.role == 0
                // Only the handoff is time-limited; the match itself runs unbounded.
                val timing = withTimeout(40_000L) {
                    val offer = gate.withLock {
                        checkCurrent(match)
                        sessions.prepareSynchronizedConsole(match.reference, host)
                    }
                    val timing = wire.negotiate(peer.role, offer.refreshHz)
                    // The orders mirror each other: the guest sends its card while the host waits
                    // for it, then the host sends state and card while the guest waits. Both sides
                    // build the start with the host's card first and the guest's second.
                    val start = if (host) {
                        val peerCard = wire.receiveCard()
                        wire.sendState(offer.state)
                        wire.sendCard(offer.card)
                        SharedConsoleStart(offer.state, offer.card, peerCard)
                    } else {
                        wire.sendCard(offer.card)
                        SharedConsoleStart(
                            wire.receiveState(),
                            wire.receiveCard(),
                            offer.card
                        )
                    }
                    gate.withLock {
                        checkCurrent(match)
                        sessions.mountSynchronizedConsole(match.reference, start)
                    }
                    // Mounting finishes on both sides before the ready and start exchange, so both
                    // consoles begin together.
                    if (host) { wire.awaitReady(); wire.sendStart() }
                    else { wire.sendReady(); wire.awaitStart() }
                    timing
                }
                // Built outside withTimeout, so the 40-second limit does not cover the match
                // itself.
                val link = Ps1InputLink(peer.role, timing.delayFrames)
                gate.withLock {
                    checkCurrent(match)
                    sessions.runSynchronizedConsole(match.reference, link)
                    match.timing = timing
                    match.link = link
                    match.phase = "playing"
                    match.message = "Partida online conectada."
                }
                runNetplay(link, wire)
            } finally {
                peer.close()
            }
        } catch (_: TimeoutCancellationException) {
            endError = "Se agotó el tiempo para sincronizar PS1 con tu amigo."
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            endError = exception.message ?: "Se perdió la conexión de PS1."
        } finally {
            // NonCancellable lets cleanup run even in a cancelled job; the identity check skips it
            // when stop or release already finished this match.
            withContext(NonCancellable) { gate.withLock { if (current === match) finish(match, endError) } }
        }
    }

    private suspend fun finish(match: Match, error: String? = null) {
        var exitError = error
        match.peer?.close()
        match.incoming.cancel()
        // When run's finally calls finish, the caller is the match's own job, so cancelling it is
        // skipped.
        if (match.job != coroutineContext[Job]) match.job?.cancel()
        try {
            // Restoring the session must finish even if the caller is being cancelled.
            withContext(NonCancellable) {
                sessions.endSynchronizedConsole(match.reference, exitError)
            }
        } catch (exception: Exception) {
            // A failed restore replaces the error, so the final status asks the player to reopen
            // the game.
            exitError = exception.message ?: "Vuelve a abrir tu partida de PS1."
        }
        current = null
        previous = match.owner to match.reference
        // phase is error whenever exitError is set; otherwise idle with the recovered-game
        // message.
        previousStatus = idle()
            .put("phase", if (exitError == null) "idle" else "error")
            .put("message", exitError ?: "Partida original recuperada.")
    }

    /** Closes the owner's match, if it has one. */
    suspend fun release(owner: String) = gate.withLock {
        // Matches of other owners are left untouched.
        current?.takeIf { it.owner == owner }?.let { finish(it) }
    }

    private companion object {
        /**
         * 250 ms in nanoseconds, matching System.nanoTime.
         */
        const val PAUSE_VISIBLE_NS = 250_000_000L
    }
}
