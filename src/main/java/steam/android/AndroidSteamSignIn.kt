/*
 * Tracks Steam account sign-in state as a StateFlow that starts from values stored in private
 * shared preferences. begin marks an attempt as connecting and runs the caller's launch action.
 * complete saves the ID and sets the library as linked, while cancel and fail end the attempt.
 * disconnect wipes the stored values and the WebView's cookies and web storage. begin is ignored
 * until the cookie removal has finished.
 */
package steam.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import android.webkit.WebStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import steam.model.SteamAccountState
import steam.model.SteamSignInError

/**
 * Browser-based Steam sign-in.
 */
class AndroidSteamSignIn(context: Context) {

    private val storage = context.getSharedPreferences("steam-account", Context.MODE_PRIVATE)
    private val mutable =
        MutableStateFlow(
            SteamAccountState(
                steamId = storage.getString("steamId", null),
                libraryLinked = storage.getBoolean("libraryLinked", false),
            )
        )
    val state: StateFlow<SteamAccountState> = mutable.asStateFlow()

    /**
     * Set while sign-out clears the WebView's cookies; a sign-in is not started until that finishes.
     */
    private var clearingSession = false

    fun begin(launch: () -> Unit) {
        // Returns early while an attempt is already connecting or while sign-out is still clearing
        // cookies, so a second launch never starts.
        if (mutable.value.connecting || clearingSession) return
        mutable.value = mutable.value.copy(connecting = true, error = null)
        try {
            launch()
        } catch (_: ActivityNotFoundException) {
            // If no activity can handle the launch, the attempt ends with a BROWSER error and does
            // not stay stuck in connecting.
            fail(SteamSignInError.BROWSER)
        }
    }

    /**
     * Persists the signed-in Steam ID and marks the library as linked.
     */
    internal fun complete(id: String) {
        storage.edit().putString("steamId", id).putBoolean("libraryLinked", true).apply()
        mutable.value = SteamAccountState(steamId = id, libraryLinked = true)
    }

    fun cancel() {
        // Only acts while an attempt is in progress, and any existing error is kept.
        if (mutable.value.connecting) mutable.value = mutable.value.copy(connecting = false)
    }

    fun fail(reason: SteamSignInError) {
        mutable.value = mutable.value.copy(connecting = false, error = reason)
    }

    internal fun disconnect() {
        storage.edit().clear().apply()
        mutable.value = SteamAccountState()
        clearingSession = true
        // The callback runs once the cookies are gone, and only then can begin start a new
        // sign-in.
        CookieManager.getInstance().removeAllCookies { clearingSession = false }
        WebStorage.getInstance().deleteAllData()
    }
}
