/*
 * Drives a WebView through Steam sign-in to the games page and reads the owned-games catalog from
 * it. Navigation callbacks keep the view on pages that steamPageUrl accepts and advance
 * pageGeneration on each new page. onPageFinished starts readGames, which runs the read script
 * repeatedly and appends batches until the reported total is reached. complete then settles the
 * Steam ID and passes the list to library. Each async step rechecks isCurrentPage, so a new page,
 * close(), inactivity or an in-flight save makes stale results be dropped, and progress and
 * failures are reported through onStatus.
 */
package steam.android

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import steam.model.SteamLibraryGame
import steam.model.SteamSignInError

internal class SteamLibraryWebClient(
    private val scope: CoroutineScope,
    private val signIn: AndroidSteamSignIn,
    private val library: AndroidSteamLibrary,
    private val isActive: () -> Boolean,
    private val onHostChanged: (String) -> Unit,
    private val onStatus: (SteamLibraryWebStatus) -> Unit
) : WebViewClient() {
    /**
     * Incremented on every page start and on close. Async reads capture the value and abandon
     * their work once it moves on.
     */
    private var pageGeneration = 0
    /**
     * Generation whose games list is already being read, so repeated onPageFinished calls for one
     * page start only one read; -1 means no read has started yet.
     */
    private var readingGeneration = -1
    /**
     * Limits the jump to the games page after sign-in to once per client.
     */
    private var redirectedAfterLogin = false
    /**
     * True while complete is running, which blocks new reads and makes pending ones stop. Only
     * failure paths reset it, so after success no further read starts.
     */
    private var saving = false

    fun open(view: WebView) = view.loadUrl(STEAM_GAMES_URL)
    /**
     * Moves the generation past the value that any in-flight read or retry captured, so they stop.
     */
    fun close() { pageGeneration++ }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        // Main-frame URLs that steamPageUrl rejects are blocked outright.
        val endpoint = steamPageUrl(url) ?: return true
        if (isSteamGamesPage(url).not()) return false
        if (endpoint.path.startsWith("/my/")) return false
        // Other Steam pages load only when reached without a user gesture or through a redirect,
        // which is checked only on API 24 and later. A tapped, non-redirect link elsewhere is
        // swallowed by returning true.
        if (request.hasGesture().not() || (Build.VERSION.SDK_INT >= 24 && request.isRedirect)) {
            return false
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val endpoint = steamPageUrl(url)
        if (endpoint == null) {
            // Non-Steam pages are halted here as well and do not advance the generation.
            view.stopLoading()
            return
        }
        // The generation is advanced before the host is reported, which invalidates reads of the
        // previous page.
        pageGeneration++
        onHostChanged(endpoint.host)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Ignores finishes for a URL the view has already left, any finish during a save, and
        // repeat finishes for a page whose read has already started.
        if (view.url != url || saving || readingGeneration == pageGeneration) return
        if (isSteamGamesPage(url)) {
            readingGeneration = pageGeneration
            onStatus(SteamLibraryWebStatus.LOADING)
            readGames(view, url, pageGeneration, ArrayList(), null, 0)
            return
        }
        // After signing in Steam lands on the home or a profile page; go to the games list once.
        val endpoint = steamPageUrl(url) ?: return
        // Other hosts are ignored, as is any finish after the one-time redirect.
        if (redirectedAfterLogin || endpoint.host != URI(STEAM_COMMUNITY_ORIGIN).host) return
        if (endpoint.path != "/" && endpoint.path.startsWith("/profiles/").not() && endpoint.path.startsWith("/id/").not()) return
        redirectedAfterLogin = true
        open(view)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) onStatus(SteamLibraryWebStatus.NETWORK_ERROR)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse) {
        if (request.isForMainFrame) onStatus(SteamLibraryWebStatus.NETWORK_ERROR)
    }

    /**
     * Returning true tells WebView that the app handled the renderer loss, so the app process is
     * not killed. The sign-in is failed here as well.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        signIn.fail(SteamSignInError.BROWSER)
        onStatus(SteamLibraryWebStatus.BROWSER_ERROR)
        return true
    }

    /**
     * Reads one batch per call, with games.size as the script's offset, then validates it against
     * the first page, appends it and recurses with attempt 0. Example: a total of 300 reads 128,
     * then 128, then minOf(128, 44) = 44.
     */
    private fun readGames(view: WebView, url: String, generation: Int, games: ArrayList<SteamLibraryGame>, previous: SteamGamesPage?, attempt: Int) {
        if (isCurrentPage(view, url, generation).not()) return
        view.evaluateJavascript(readSteamGamesScript(games.size)) { json ->
            if (isCurrentPage(view, url, generation).not()) return@evaluateJavascript
            val page = runCatching { parseSteamGamesPage(json) }.getOrNull()
            if (page == null) {
                // Only the first page is retried, while the script may not be ready yet.
                if (previous != null || attempt >= 12) {
                    Log.w("NelkanoSteamLibrary", "Steam catalog unavailable: " + steamPageFailure(json))
                    onStatus(SteamLibraryWebStatus.CATALOG_ERROR)
                    return@evaluateJavascript
                }
                // With attempt counting from 0, the first page gets up to 13 evaluations,
                // separated by twelve 500 ms waits, about six seconds in all.
                view.postDelayed({ readGames(view, url, generation, games, null, attempt + 1) }, 500L)
                return@evaluateJavascript
            }
            val active = signIn.state.value
            // The page's account must match the signed-in one only when both IDs are known; a null
            // on either side lets the check pass.
            if (active.steamId != null && page.steamId != null && active.steamId != page.steamId) {
                onStatus(SteamLibraryWebStatus.ACCOUNT_ERROR)
                return@evaluateJavascript
            }
            val firstPage = previous ?: page
            // A non-final batch must hold exactly 128 and the last one the remainder. A batch of
            // another size, or an ID or total that differs from the first page's, means the list
            // shifted during the read.
            val expectedCount = minOf(128, page.total - games.size)
            if (firstPage.steamId != page.steamId || firstPage.total != page.total || page.games.size != expectedCount) {
                Log.w("NelkanoSteamLibrary", "Steam catalog changed while reading")
                onStatus(SteamLibraryWebStatus.CATALOG_ERROR)
                return@evaluateJavascript
            }
            games += page.games
            // Duplicate appIds are removed only at the end, while the count check uses the raw
            // total.
            if (games.size == page.total) complete(view, url, page.steamId, games.distinctBy { it.appId }) else readGames(view, url, generation, games, firstPage, 0)
        }
    }

    /**
     * False once the client is inactive, a save is under way, the view is on another URL, or a new
     * generation has started.
     */
    private fun isCurrentPage(view: WebView, url: String, generation: Int): Boolean =
        isActive() && saving.not() && view.url == url && pageGeneration == generation

    /**
     * When the page gave no ID, it is resolved from the URL on the IO dispatcher, and a failed
     * lookup becomes null. Each failure path clears saving so that a later page can try again.
     */
    private fun complete(view: WebView, url: String, pageSteamId: String?, games: List<SteamLibraryGame>) {
        saving = true
        scope.launch {
            try {
                val steamId = pageSteamId ?: withContext(Dispatchers.IO) { runCatching { resolveSteamProfileId(url) }.getOrNull() }
                if (steamId == null || view.url != url) {
                    Log.w("NelkanoSteamLibrary", "Steam catalog unavailable: profile")
                    saving = false
                    onStatus(SteamLibraryWebStatus.CATALOG_ERROR)
                    return@launch
                }
                val active = signIn.state.value
                if (active.steamId != null && active.steamId != steamId) {
                    Log.w("NelkanoSteamLibrary", "Steam catalog unavailable: profile-mismatch")
                    saving = false
                    onStatus(SteamLibraryWebStatus.ACCOUNT_ERROR)
                    return@launch
                }
                library.complete(steamId, games)
                Log.i("NelkanoSteamLibrary", "Library synced: games=${games.size}")
                onStatus(SteamLibraryWebStatus.COMPLETE)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                saving = false
                onStatus(SteamLibraryWebStatus.STORAGE_ERROR)
            }
        }
    }
}
