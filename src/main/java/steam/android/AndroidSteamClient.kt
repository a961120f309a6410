/*
 * Runs a Steam sign-in and library refresh for an Android UI and publishes progress through one
 * state flow holding the connection flag, the prompt and library visibility. open, retry and
 * signIn each refuse to start while the job in auth is still running, and runOperation turns every
 * outcome into a prompt instead of throwing. Sign-in sends credentials and asks the UI for guard
 * codes through futures that submitCode completes. It then logs on, stores the session as JSON in
 * the secret store and loads the catalogue into the library, while open logs on again with that
 * stored session.
 */
package steam.android

import android.util.Log

import com.pelririo.nelkano.domain.ModuleSecretStore

import `in`.galtano.javasteam.enums.EResult
import `in`.galtano.javasteam.steam.authentication.AuthSessionDetails
import `in`.galtano.javasteam.steam.authentication.IAuthenticator

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await

import org.json.JSONObject

import steam.model.SteamClientPrompt
import steam.model.SteamClientState
import steam.model.SteamLibraryGame

class AndroidSteamClient internal constructor(
    private val library: AndroidSteamLibrary,
    private val secrets: ModuleSecretStore,
) {
    /**
     * SupervisorJob keeps one failed operation from cancelling the scope, and Main.immediate runs
     * state updates at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null before the first operation; isCompleted == false marks a running one, and the
     * authenticator callbacks read isActive from it.
     */
    @Volatile private var auth: Job? = null
    /**
     * Pending guard-code request, set by requestCode, completed by submitCode or cancelled by
     * cancel, always under the lock on this.
     */
    private var guardCode: CompletableFuture<String>? = null
    private val mutable = MutableStateFlow(SteamClientState())
    val state = mutable.asStateFlow()

    init {
        scope.launch {
            val id = library.accountId()
            val saved = withContext(Dispatchers.IO) { readSession(id) }
            // Rechecks the account and that no operation has begun during the IO read, so a stale
            // result cannot overwrite newer state.
            if (library.accountId() == id && auth == null) {
                mutable.update { state -> state.copy(connected = saved != null) }
            }
        }
    }

    fun open() {
        if (auth?.isCompleted == false) return
        if (!mutable.value.connected) {
            updatePrompt(SteamClientPrompt.CREDENTIALS)
            return
        }
        val account = library.accountId() ?: return
        runOperation {
            // A missing session, or one saved for another account, surfaces as CONNECTION_FAILED
            // through runOperation.
            val session = readSession(account) ?: throw SteamConnectionException(EResult.Expired)
            SteamClientConnection().use { connection ->
                connection.connect()
                val id = connection.logOn(session.username, session.token)
                // A mismatched account throws IllegalStateException, which ends on the FAILED
                // prompt.
                check(id.toString() == account)
                refreshCatalogue(connection, id)
            }
        }
    }

    fun consumeLibrary() {
        mutable.update { state -> state.copy(showLibrary = false) }
    }

    fun retry() {
        if (auth?.isCompleted == false) return
        if (mutable.value.connected) open() else updatePrompt(SteamClientPrompt.CREDENTIALS)
    }

    fun signIn(username: String, password: String) {
        // Only the username is trimmed; the password is used exactly as typed.
        if (username.isBlank() || password.isEmpty()) return
        if (auth?.isCompleted == false) return
        runOperation {
            SteamClientConnection().use { connection ->
                connection.connect()
                val details = AuthSessionDetails().apply {
                    this.username = username.trim()
                    this.password = password
                    deviceFriendlyName = "Nelkano para Android"
                    persistentSession = true
                    authenticator = authenticator()
                }
                // One 180000 ms budget covers the credential step and polling, including time
                // spent waiting for guard codes; expiry ends on FAILED.
                val signed = withTimeout(3 * 60_000L) {
                    try {
                        connection.client.authentication
                            .beginAuthSessionViaCredentials(details).await()
                    } finally {
                        // Clears the password from the details once the session request finishes,
                        // whether or not it succeeded.
                        details.password = ""
                    }.pollingWaitForResult().await()
                }
                updatePrompt(SteamClientPrompt.CONNECTING)
                val id = connection.logOn(signed.accountName, signed.refreshToken)
                val owner = id.toString()
                // Stops before the session is saved if the operation was cancelled meanwhile.
                coroutineContext.ensureActive()
                // The id, user and token fields written here are the ones readSession parses back.
                library.connectAccount(owner) {
                    secrets.write(
                        SESSION_KEY,
                        JSONObject()
                            .put("id", owner)
                            .put("user", signed.accountName)
                            .put("token", signed.refreshToken)
                            .toString(),
                    )
                }
                mutable.update { it.copy(connected = true) }
                Log.i("NelkanoSteam", "Steam account authenticated")
                refreshCatalogue(connection, id)
            }
        }
    }

    /**
     * Wraps catalogue failures so runOperation shows CATALOGUE_FAILED; timeouts count as such
     * failures, other cancellations pass through.
     */
    private suspend fun refreshCatalogue(connection: SteamClientConnection, id: Long) {
        try {
            val owner = id.toString()
            library.complete(owner, readCatalogue(connection, id))
        } catch (cause: TimeoutCancellationException) {
            throw SteamCatalogueException(cause)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            throw SteamCatalogueException(cause)
        }
    }

    // Falls back to the last saved games when the catalogue can't be read from Steam.
    private suspend fun readCatalogue(
        connection: SteamClientConnection,
        id: Long,
    ): List<SteamLibraryGame> = try {
        SteamClientCatalogue.read(connection, id)
    } catch (cause: TimeoutCancellationException) {
        // With no saved games the original failure is rethrown.
        library.savedGames(id.toString()) ?: throw cause
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        library.savedGames(id.toString()) ?: throw cause
    }

    private fun runOperation(block: suspend () -> Unit) {
        updatePrompt(SteamClientPrompt.CONNECTING)
        // Lazy start makes sure auth is assigned before the body runs, since an immediate
        // dispatcher could otherwise run callbacks that read auth first.
        auth = scope.launch(start = CoroutineStart.LAZY) {
            // Each failure ends on the prompt that tells of it; success closes the prompt and shows the library.
            val prompt = try {
                block()
                mutable.update { it.copy(showLibrary = true) }
                SteamClientPrompt.CLOSED
            } catch (cause: SteamCatalogueException) {
                SteamClientPrompt.CATALOGUE_FAILED
            } catch (cause: SteamConnectionException) {
                SteamClientPrompt.CONNECTION_FAILED
            } catch (cause: TimeoutCancellationException) {
                SteamClientPrompt.FAILED
            } catch (cause: CancellationException) {
                // Plain cancellation leaves the prompt to cancel(), which sets CLOSED itself.
                throw cause
            } catch (cause: Exception) {
                Log.w("NelkanoSteam", "Steam sign-in failed (${cause.javaClass.simpleName})")
                SteamClientPrompt.FAILED
            }
            updatePrompt(prompt)
        }
        auth?.start()
    }

    fun submitCode(code: String) {
        val trimmed = code.trim()
        // For example " ab12c " trims to five characters and is accepted, while "12-34" is
        // rejected for the dash.
        if (trimmed.length !in 4..10 || trimmed.any { !it.isLetterOrDigit() }) return
        synchronized(this) {
            // Only a request still pending is completed, so a second submit of the same code is
            // ignored.
            val request = guardCode?.takeIf { !it.isDone } ?: return
            updatePrompt(SteamClientPrompt.CONNECTING)
            request.complete(trimmed)
        }
    }

    fun cancel() {
        // Cancelling the guard future lets an authentication that is waiting on a code end too.
        auth?.cancel()
        synchronized(this) {
            guardCode?.cancel(false)
            guardCode = null
        }
        updatePrompt(SteamClientPrompt.CLOSED)
    }

    fun disconnect() {
        cancel()
        secrets.clear(SESSION_KEY)
        // Resets to the default state, which also drops the connected flag.
        mutable.value = SteamClientState()
    }

    /**
     * Returns null when there is no account, when reading fails, when the JSON is malformed or
     * when the session belongs to another account.
     */
    internal fun readSession(id: String?): ClientSession? {
        id ?: return null
        return runCatching { secrets.read(SESSION_KEY) }.getOrNull()?.let {
            runCatching {
                val document = JSONObject(it)
                if (document.getString("id") != id) return null
                ClientSession(document.getString("user"), document.getString("token"))
            }.getOrNull()
        }
    }

    internal fun expire(account: String) {
        // A session is cleared only for the account that is currently selected.
        if (library.accountId() == account) {
            secrets.clear(SESSION_KEY)
            mutable.update { it.copy(connected = false) }
        }
    }

    private fun authenticator() = object : IAuthenticator {
        override fun getDeviceCode(previousCodeWasIncorrect: Boolean): CompletableFuture<String> =
            requestCode(SteamClientPrompt.APP_CODE, previousCodeWasIncorrect)

        override fun getEmailCode(email: String, previousCodeWasIncorrect: Boolean):
            CompletableFuture<String> = requestCode(SteamClientPrompt.EMAIL_CODE, previousCodeWasIncorrect)

        override fun acceptDeviceConfirmation(): CompletableFuture<Boolean> = synchronized(this@AndroidSteamClient) {
            // Confirmation is accepted only while an operation is running and its prompt is still
            // open.
            val accepted = auth?.isActive == true && mutable.value.prompt != SteamClientPrompt.CLOSED
            if (accepted) updatePrompt(SteamClientPrompt.DEVICE_CONFIRMATION)
            CompletableFuture.completedFuture(accepted)
        }
    }

    private fun requestCode(prompt: SteamClientPrompt, rejected: Boolean): CompletableFuture<String> = synchronized(this) {
        val request = CompletableFuture<String>()
        // Under the same condition the request becomes the pending guard code; otherwise the
        // caller gets an already cancelled future.
        if (auth?.isActive == true && mutable.value.prompt != SteamClientPrompt.CLOSED) {
            guardCode = request
            updatePrompt(prompt, rejected)
        } else {
            request.cancel(false)
        }
        request
    }

    private fun updatePrompt(
        prompt: SteamClientPrompt,
        rejected: Boolean = false,
    ) {
        // rejectedCode falls back to false on every prompt change except a repeated code request.
        mutable.update { state -> state.copy(prompt = prompt, rejectedCode = rejected) }
    }

    class ClientSession(val username: String, val token: String)

    private companion object {
        /**
         * The same key is used to write, read and clear the session.
         */
        const val SESSION_KEY = "steam-client-session-v1"
    }
}
