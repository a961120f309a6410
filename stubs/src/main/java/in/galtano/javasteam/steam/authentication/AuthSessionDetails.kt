// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.authentication

import `in`.galtano.javasteam.enums.EResult
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import `in`.galtano.javasteam.steam.SteamDescription
import `in`.galtano.javasteam.steam.steamclient.SteamClient

class AuthSessionDetails {
    var username: String? = null
    var password: String? = null
    var deviceFriendlyName: String? = null
    var persistentSession: Boolean = false
    var authenticator: IAuthenticator? = null
}

/** Asks the user for Steam Guard codes or a confirmation. */
interface IAuthenticator {
    fun getDeviceCode(previousCodeWasIncorrect: Boolean): CompletableFuture<String>
    fun getEmailCode(email: String, previousCodeWasIncorrect: Boolean): CompletableFuture<String>
    fun acceptDeviceConfirmation(): CompletableFuture<Boolean>
}

class AuthenticationException(message: String, val result: EResult) : Exception(message)

class AuthPollResult(val accountName: String, val refreshToken: String, val accessToken: String)

class SteamAuthentication(private val client: SteamClient) {
    /** Checks the credentials against the description; a wrong password fails with InvalidPassword. */
    fun beginAuthSessionViaCredentials(details: AuthSessionDetails): CompletableFuture<CredentialsAuthSession> {
        // The check runs locally, so the returned future is already completed or failed; the
        // library's future completes only when Steam answers.
        val server = client.description
            ?: return CompletableFuture.failedFuture(AuthenticationException("Not connected", EResult.NoConnection))
        val account = server.account(details.username.orEmpty())
        if (account == null || account.password != details.password) {
            return CompletableFuture.failedFuture(AuthenticationException("Authentication failed", EResult.InvalidPassword))
        }
        return CompletableFuture.completedFuture(CredentialsAuthSession(account, details.authenticator))
    }
}

/** Runs the account's Steam Guard step through the authenticator, then issues the refresh token. */
class CredentialsAuthSession(private val account: SteamDescription.Account, private val authenticator: IAuthenticator?) {
    fun pollingWaitForResult(): CompletableFuture<AuthPollResult> = CompletableFuture.supplyAsync {
        try {
            when (account.guard) {
                "email", "device" -> {
                    var wrong = false
                    while (true) {
                        val guard = checkNotNull(authenticator) { "no authenticator" }
                        val code = (if (account.guard == "email") guard.getEmailCode(account.email, wrong) else guard.getDeviceCode(wrong)).get()
                        if (code.equals(account.code, ignoreCase = true)) break
                        wrong = true
                    }
                }
                "confirm" -> if (authenticator?.acceptDeviceConfirmation()?.get() != true) {
                    throw AuthenticationException("Confirmation refused", EResult.AccessDenied)
                }
            }
        } catch (failure: ExecutionException) {
            throw CompletionException(failure.cause)
        } catch (failure: CancellationException) {
            throw CompletionException(failure)
        }
        // The access token is the same hash as the refresh token here; Steam issues a separate,
        // short-lived access token.
        AuthPollResult(account.name, account.token, account.token)
    }
}
