/*
 * Lets a signed-in account invite a friend to watch its running game, and lets the friend accept
 * or reject that invitation and watch through a receiver. A background loop on the IO dispatcher
 * polls the invitation endpoint every two seconds while the app is in the foreground. It matches
 * local state to the server's outgoing and incoming entries and backs off for ten seconds after a
 * failure. Module callers reach the hosting side through call, and the UI uses respond, leave,
 * mute and presentation. The gate mutex serializes polling, invites, responses and teardown, which
 * share the sender fields, receiver, paused session and pending cancel; status reads the volatile
 * owner and outgoing without it.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.SessionReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

private const val PS1_PLAYER_INVITATION = "PlayStation · Multijugador"

class SpectatorOperations<Receiver : SpectatorReceiver>(
    internal val sessions: SessionOwner,
    private val scope: CoroutineScope,
    internal val accountUid: () -> Int,
    private val request: suspend (Int, String, String, JSONObject?) -> JSONObject,
    internal val streaming: suspend (String, String, JSONArray, Boolean) -> Any?,
    private val createReceiver: (Int, String, (String) -> Unit) -> Receiver,
    private val matchesControllerFeed: (String, Int) -> Boolean,
) {
    /**
     * Every invitation read (GET) and write (POST with operation invite, accept, reject, leave or
     * cancel) goes to this one path.
     */
    private val endpoint = "/api/nelkano/stream/invitations"
    /**
     * Replaced wholesale on teardown and copied for partial changes such as busy, message or
     * muted.
     */
    private val mutable = MutableStateFlow(SpectatorPresentation())
    private val gate = Mutex()
    /**
     * Account and session captured when an invite starts; stopSending cancels on the server as
     * senderUid, and polling compares senderReference with the current session.
     */
    private var senderUid = 0
    private var senderReference: SessionReference? = null
    /**
     * Module caller id that started hosting; non-null means this device is sending, and only this
     * caller may end it through call or release.
     */
    @Volatile private var owner: String? = null
    /**
     * Access check of the hosting caller; polling stops sending once it no longer returns true.
     */
    private var authorized: (() -> Boolean)? = null
    /**
     * Last server view of the host's own invitation; its id is what stopSending cancels.
     */
    @Volatile private var outgoing: JSONObject? = null
    @Volatile private var receiver: Receiver? = null
    /**
     * Session this device paused in order to watch; leaveLocal resumes it.
     */
    private var paused: SessionReference? = null
    /**
     * Account that accepted the watched invitation; update treats any other uid as the broadcast
     * having ended.
     */
    private var viewerUid = 0
    /**
     * While true, update keeps hosting even when the server reports no outgoing invitation.
     */
    private var sending = false
    /**
     * Set by foreground() and close(); polling, invites and resuming a paused game act only while
     * it is true.
     */
    @Volatile internal var foreground = false
    /**
     * Account seen on the last poll; a change clears all local state before the new account is
     * polled.
     */
    private var lastUid = 0
    /**
     * Id of the shared-console invitation already accepted automatically, so a still-pending entry
     * is not accepted again on every poll.
     */
    private var acceptedControllerInvite: String? = null
    /**
     * Uid and id of a cancel request that failed; it is retried once after the next successful
     * poll if outgoing still has that id.
     */
    private var pendingCancel: Pair<Int, String>? = null

    /**
     * Runs from construction until close cancels it; foreground is checked before taking the gate
     * so idle ticks never wait on the lock.
     */
    private val polling = scope.launch(Dispatchers.IO) {
        var nextCheck = 0L
        while (isActive) {
            delay(2_000L)
            if (!foreground || System.currentTimeMillis() < nextCheck) continue
            gate.withLock {
                // Rechecked under the lock because foreground can turn false while the loop waits
                // for the gate.
                if (!foreground) {
                    return@withLock
                }
                val uid = accountUid()
                // On an account switch, say from 7 to 9, endInvitation skips the old account's
                // server requests because accountUid is now 9, so only local state and the stream
                // are torn down.
                if (uid != lastUid) {
                    clearLocal()
                    lastUid = uid
                    mutable.value = SpectatorPresentation()
                }
                // Zero or negative uid means no one is signed in, so nothing is polled.
                if (uid <= 0) {
                    return@withLock
                }
                try {
                    val watching = mutable.value.watching
                    // A shared-console watch ends as soon as the controller feed stops matching
                    // its session and sender.
                    if (watching?.sharedConsole == true && !controllerMatches(watching)) {
                        leaveWatching()
                    }
                    // Hosting stops once the owner's access check fails or the active session
                    // differs from the one the invite was sent from.
                    owner?.takeIf {
                        val active = sessions.state.value as? SessionState.Active
                        authorized?.invoke() != true || active?.session != senderReference
                    }?.let { stopSending() }
                    update(request(uid, "GET", endpoint, null), uid)
                    // A failed cancel is retried while the server still lists that invitation.
                    pendingCancel?.let { (cancelUid, invitationId) ->
                        pendingCancel = null
                        if (outgoing?.optString("id") == invitationId) endInvitation(cancelUid, "cancel", invitationId)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Back off after a failed poll.
                    nextCheck = System.currentTimeMillis() + 10_000
                }
            }
        }
    }

    /**
     * Read-only view of the spectator state for the UI.
     */
    val presentation: StateFlow<SpectatorPresentation> = mutable.asStateFlow()

    fun videoReceiver(): Receiver? = receiver

    /**
     * getString and getInt throw if a field is missing, which in a poll leads to the ten-second
     * backoff.
     */
    private fun invitation(value: JSONObject) = SpectatorInvitation(
        value.getString("id"),
        value.getInt("senderUid"),
        value.getString("senderName"),
        value.getString("gameTitle"),
        value.getString("systemName"),
        value.getString("sessionId"),
    )

    /**
     * Delegates to the constructor's matcher with the invitation's session id and sender uid.
     */
    private fun controllerMatches(invitation: SpectatorInvitation): Boolean =
        matchesControllerFeed(invitation.sessionId, invitation.senderUid)

    /**
     * Steps run in order: refresh outgoing, end the watch if the server no longer backs it,
     * publish a pending offer, then auto-accept a matching shared-console invitation.
     */
    private suspend fun update(obj: JSONObject, uid: Int) {
        outgoing = obj.optJSONObject("outgoing")
        // outgoing was just set to null, so stopSending here only stops the stream and sends no
        // cancel request.
        if (owner != null && outgoing == null && !sending) {
            stopSending()
        }
        val incomingJson = obj.optJSONObject("incoming")
        val previous = mutable.value
        // The watch ends when the server's incoming entry is missing, has another id, is not in
        // the accepted state, or belongs to a different account than viewerUid.
        if (
            previous.watching != null &&
            (
                incomingJson?.optString("id") != previous.watching.id ||
                    incomingJson?.optString("state") != "accepted" ||
                    uid != viewerUid
            )
        ) {
            leaveLocal()
            mutable.value = SpectatorPresentation(
                message = "La emisión ha terminado.",
            )
            return
        }
        // Only pending entries become offers; they are hidden while watching, and shared-console
        // ones are never shown because they are accepted automatically below.
        val incoming = incomingJson
            ?.takeIf { json -> json.optString("state") == "pending" }
            ?.let(::invitation)
        mutable.update { state ->
            state.copy(
                incoming = incoming?.takeIf { previous.watching == null && !it.sharedConsole },
            )
        }
        // A shared-console invitation is accepted without asking, once per id, and only when
        // nothing is being watched and the controller feed matches.
        if (
            previous.watching == null &&
            incoming?.sharedConsole == true &&
            controllerMatches(incoming) &&
            incoming.id != acceptedControllerInvite
        ) {
            acceptedControllerInvite = incoming.id
            respondLocked(incoming, uid, accept = true)
        }
    }

    /**
     * Reply for the calling module: state falls back to idle when there is no outgoing invitation,
     * and the message follows accepted, then waiting, then idle.
     */
    private fun status(): JSONObject {
        val invite = outgoing
        return JSONObject()
            .put("supported", true)
            .put("active", owner != null)
            .put("state", invite?.optString("state") ?: "idle")
            .put(
                "message",
                when {
                    invite?.optString("state") == "accepted" ->
                        "${invite?.optString("recipientName")} está viendo tu partida."
                    owner != null ->
                        "Invitación enviada a ${invite?.optString("recipientName") ?: "tu amigo"}. Esperando a que acepte…"
                    else -> "Invita al amigo seleccionado a ver tu partida."
                },
            )
    }

    /**
     * Throws IllegalStateException with module-revoked when the grant no longer holds.
     */
    private fun ensureModuleAccess(granted: () -> Boolean) {
        check(granted()) { "module-revoked" }
    }

    /**
     * Access is checked before waiting for the gate and again once inside, since the grant can be
     * revoked while waiting; streaming.invitation answers without the lock.
     */
    suspend fun call(who: String, method: String, args: JSONArray, granted: () -> Boolean): Any? {
        ensureModuleAccess(granted)
        return when (method) {
            "streaming.invitation" -> status()
            "streaming.invite" -> gate.withLock {
                ensureModuleAccess(granted)
                inviteFriend(who, args, granted)
            }
            "streaming.endInvitation" -> gate.withLock {
                ensureModuleAccess(granted)
                // Only the hosting caller may end the broadcast; with nothing being sent any
                // caller succeeds and gets the idle status.
                check(owner == null || owner == who) { "stream-owner-mismatch" }
                stopSending()
                status()
            }
            else -> gate.withLock {
                ensureModuleAccess(granted)
                error("unknown-spectator-operation")
            }
        }
    }

    /**
     * Expects args[0] to be an object with friendUid and an optional sharedConsole flag; all
     * checks throw before any state changes.
     */
    private suspend fun inviteFriend(who: String, args: JSONArray, granted: () -> Boolean): JSONObject {
        check(foreground) { "Abre la aplicación para invitar." }
        check(owner == null && receiver == null) { "Finaliza primero la emisión actual." }
        val sender = accountUid()
        check(sender > 0) { "Inicia sesión desde Amigos." }
        val target = args.getJSONObject(0)
        val recipient = target.getInt("friendUid")
        require(recipient > 0 && recipient != sender) { "Selecciona un amigo aceptado." }
        val active = sessions.state.value as? SessionState.Active ?: error("Abre primero un juego.")
        val sharedConsole = target.optBoolean("sharedConsole")
        // Shared-console play is accepted only from a caller whose id before '@' is
        // nelkano.multiplayer, with a ps1 game open in shared-console play.
        check(
            !sharedConsole ||
                (
                    who.substringBefore('@') == "nelkano.multiplayer" &&
                        active.game.systemId == "ps1" &&
                        active.sharedConsolePlay
                    ),
        ) { "Abre una partida temporal de PS1." }
        // The server must show no invitation in either direction for this account.
        val current = request(sender, "GET", endpoint, null)
        check(current.optJSONObject("outgoing") == null && current.optJSONObject("incoming") == null) {
            "Ya tienes una invitación o emisión activa en tu cuenta."
        }
        // Access is checked again after the network round trip, before ownership is claimed.
        ensureModuleAccess(granted)
        // Ownership is recorded before streaming starts so that any failure below reaches
        // stopSending, which clears it.
        lastUid = sender
        senderUid = sender
        senderReference = active.session
        owner = who
        authorized = granted
        sending = true
        try {
            try {
                val frame = active.frame
        val width = max(frame?.width ?: 640, 2)
        val height = max(frame?.height ?: 480, 2)
        // No frame gives 640x480 and scale 1.5, so 960x720; 1920x1080 gives scale 0.5, so 960x540;
        // 320x240 gives scale 2, so 640x480. Sizes are rounded down to even values, with floors of
        // 160x120.
        val scale = min(2.0, min(960.0 / width, 720.0 / height))
        val settings = JSONObject()
            .put("width", max(((width * scale).toInt() / 2) * 2, 160))
            .put("height", max(((height * scale).toInt() / 2) * 2, 120))
            .put("fps", 60)
            .put("videoBitrateKbps", 3_000)
                val started = streaming(who, "streaming.start", JSONArray().put(settings), sharedConsole) as JSONObject
                // A start that reports cancelled ends hosting and returns only the cancelled flag.
                if (started.optBoolean("cancelled")) {
                    stopSending()
                    return JSONObject().put("cancelled", true)
                }
                // Waits for the stream to report the session id the invitation refers to.
                val sessionId = withTimeout(20_000) {
                    ensureModuleAccess(granted)
                    SpectatorOperationsCallIdLambda(granted, this@SpectatorOperations, sender, active, who)()
                }
                // Shared-console invitations use a fixed label; otherwise the system's display
                // name is used, or its raw id when it has no name.
                val systemName = if (sharedConsole) {
                    PS1_PLAYER_INVITATION
                } else {
                    GameSystems.names[active.game.systemId] ?: active.game.systemId
                }
                val invite = request(
                    sender,
                    "POST",
                    endpoint,
                    JSONObject()
                        .put("operation", "invite")
                        .put("friendUid", recipient)
                        .put("sessionId", sessionId)
                        .put("gameTitle", active.game.title)
                        .put("systemName", systemName),
                )
                outgoing = invite.optJSONObject("outgoing")
                checkNotNull(outgoing) { "No se pudo enviar la invitación." }
                // If this fails, the catch's stopSending cancels the invitation just posted, since
                // outgoing now holds its id.
                check(granted() && foreground && accountUid() == sender) { "La invitación se canceló." }
                return status().apply {
                    if (sharedConsole) {
                        put("sessionId", sessionId)
                    }
                }
            } catch (error: Throwable) {
                // NonCancellable lets the stream stop and the server cancel finish even after
                // cancellation or timeout.
                withContext(NonCancellable) { stopSending() }
                throw error
            }
        } finally {
            // Cleared on every exit, whether the invite succeeded, failed or was cancelled.
            sending = false
        }
    }

    /**
     * Does nothing when there is no pending offer, no one is signed in, or the app is in the
     * background.
     */
    suspend fun respond(accept: Boolean): Unit = gate.withLock {
        val invite = mutable.value.incoming ?: return@withLock
        val uid = accountUid()
        if (uid <= 0 || !foreground) return@withLock
        respondLocked(invite, uid, accept)
    }

    /**
     * Callers must hold the gate; busy is set for the whole attempt and cleared in finally.
     */
    private suspend fun respondLocked(
        invite: SpectatorInvitation,
        uid: Int,
        accept: Boolean,
    ) {
        mutable.update { it.copy(busy = true, message = "") }
        // Set once the answer is sent, so later failures also leave the stream.
        var accepted = false
        try {
            val active = sessions.state.value as? SessionState.Active
            // A device that is hosting cannot accept another broadcast.
            check(!accept || owner == null) { "Detén tu emisión antes de ver otra partida." }
            if (invite.sharedConsole) {
                check(controllerMatches(invite)) { "La conexión de PS1 ya no está disponible." }
            }
            // Accepting a normal invitation requires no open game, or one that allows pausing;
            // shared-console invitations skip this.
            check(
                !accept ||
                    active == null ||
                    invite.sharedConsole ||
                    active.pauseAllowed,
            ) { "Finaliza tu conexión multijugador antes de ver otra partida." }
            // Because this is set before the request, an accept whose request throws also sends a
            // leave.
            accepted = accept
            val response = request(
                uid,
                "POST",
                endpoint,
                JSONObject().put("operation", if (accept) "accept" else "reject").put("id", invite.id),
            )
            // A rejection is passed to update so the offer disappears at once instead of on the
            // next poll.
            if (!accept) {
                update(response, uid)
                return
            }
            // Rechecked after the network call because the account, the foreground state or the
            // game may have changed meanwhile.
            check(foreground && accountUid() == uid) { "La invitación se canceló." }
            val current = sessions.state.value as? SessionState.Active
            check(current?.session == active?.session) { "La partida ha cambiado." }
            if (invite.sharedConsole) {
                check(controllerMatches(invite)) { "La conexión de PS1 ya no está disponible." }
            } else if (active != null && !active.paused) {
                check(sessions.operate(active.session, PlayerOperation.PAUSE)) {
                    "No se pudo pausar tu partida."
                }
                paused = active.session
            }
            lastUid = uid
            viewerUid = uid
            // Receiver messages are applied only while this same invitation is still being
            // watched, so late messages from an old receiver are dropped.
            receiver = createReceiver(uid, invite.sessionId) { message ->
                mutable.update { state ->
                    if (state.watching?.id == invite.id) state.copy(message = message) else state
                }
            }
            mutable.value = SpectatorPresentation(watching = invite, message = "Conectando…")
            receiver?.start()
        } catch (error: CancellationException) {
            // Under cancellation, cleanup runs in NonCancellable and the presentation is reset
            // before rethrowing.
            if (accepted) {
                withContext(NonCancellable) {
                    leaveLocal()
                    endInvitation(uid, "leave", invite.id)
                    mutable.value = SpectatorPresentation()
                }
            }
            throw error
        } catch (error: Exception) {
            if (accepted) {
                leaveLocal()
                endInvitation(uid, "leave", invite.id)
            }
            // Other failures replace the state with only the error text; busy is then cleared in
            // finally.
            mutable.value = SpectatorPresentation(message = error.message ?: "No se pudo responder a la invitación.")
        } finally {
            mutable.update { it.copy(busy = false) }
        }
    }

    /**
     * Flips the shown muted flag and passes it to the receiver if one exists; without a receiver
     * only the state changes.
     */
    fun mute() {
        val muted = !mutable.value.muted
        receiver?.mute(muted)
        mutable.update { it.copy(muted = muted) }
    }

    fun dismissMessage() = mutable.update { it.copy(message = "") }

    suspend fun leave(): Unit = gate.withLock { leaveWatching() }

    /**
     * Local teardown runs first, then the server is told to leave as viewerUid.
     */
    private suspend fun leaveWatching() {
        val invitation = mutable.value.watching
        leaveLocal()
        mutable.value = SpectatorPresentation()
        if (invitation != null) {
            endInvitation(viewerUid, "leave", invitation.id)
        }
    }

    /**
     * paused is always cleared, but the game is resumed only in the foreground and only if the
     * same session is still active.
     */
    private suspend fun leaveLocal() {
        receiver?.close()
        receiver = null
        val pausedSession = paused
        paused = null
        if (foreground && pausedSession != null &&
            (sessions.state.value as? SessionState.Active)?.session == pausedSession
        ) {
            sessions.operate(pausedSession, PlayerOperation.RESUME)
        }
    }

    /**
     * Uid and invitation id are captured before the fields are cleared, so a second call finds no
     * owner and returns early.
     */
    private suspend fun stopSending() {
        val wasOwner = owner
        val uid = senderUid
        val invitationId = outgoing?.optString("id")
        owner = null
        outgoing = null
        authorized = null
        senderReference = null
        if (wasOwner == null) return
        streaming(wasOwner, "streaming.stop", JSONArray(), false)
        invitationId?.let { endInvitation(uid, "cancel", it) }
    }

    /**
     * Ends both hosting and watching, and forgets the auto-accepted id so a later account can be
     * auto-accepted again.
     */
    private suspend fun clearLocal() {
        acceptedControllerInvite = null
        stopSending()
        val invitation = mutable.value.watching
        leaveLocal()
        if (invitation != null) {
            endInvitation(viewerUid, "leave", invitation.id)
        }
    }

    /**
     * Skipped when the signed-in account no longer matches uid.
     */
    private suspend fun endInvitation(uid: Int, operation: String, invitationId: String) {
        if (accountUid() != uid) return
        try {
            request(uid, "POST", endpoint, JSONObject().put("operation", operation).put("id", invitationId))
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            // Failures are ignored, except that a failed cancel is kept for the next poll to retry.
            if (operation == "cancel") pendingCancel = uid to invitationId
        }
    }

    /**
     * Stops hosting only if this caller is the owner; other callers leave it untouched.
     */
    suspend fun release(who: String): Unit = gate.withLock {
        if (owner == who) stopSending()
    }

    fun foreground(value: Boolean) {
        foreground = value
        // Teardown is scheduled under the gate and skipped if the app has come back to the
        // foreground by the time the lock is held.
        if (!value) scope.launch {
            gate.withLock {
                if (!foreground) {
                    clearLocal()
                    mutable.value = SpectatorPresentation()
                }
            }
        }
    }

    /**
     * Polling is cancelled and awaited first so the loop cannot run again after the final
     * teardown.
     */
    suspend fun close() {
        foreground = false
        polling.cancelAndJoin()
        gate.withLock {
            clearLocal()
            mutable.value = SpectatorPresentation()
        }
    }
}
