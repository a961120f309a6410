/*
 * Reads a user's Steam library from the community games page. readSteamGamesScript builds
 * JavaScript that runs on that page and returns either an id, a total and a slice of rows, or an
 * {unavailable: reason} object. parseSteamGamesPage checks that result into a SteamGamesPage, and
 * steamPageFailure reduces failures to a short reason code. steamPageUrl and isSteamGamesPage
 * limit which URLs count as Steam pages. resolveSteamProfileId fetches a vanity profile's XML to
 * learn its 17-digit id.
 */
package steam.android

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

import steam.model.SteamLibraryGame

/**
 * Shared by the script's slice and by the row-count check in parseSteamGamesPage, so a page never
 * holds more than 128 rows.
 */
internal const val STEAM_GAMES_PAGE_SIZE = 128

/** The community site; the setting nelkano.steam.community.origin points it at another origin (a local server). */
internal val STEAM_COMMUNITY_ORIGIN: String =
    (System.getProperty("nelkano.steam.community.origin") ?: "https://steamcommunity.com").trimEnd('/')

private val steamCommunity = URI(STEAM_COMMUNITY_ORIGIN)

internal val STEAM_GAMES_URL = "$STEAM_COMMUNITY_ORIGIN/my/games/?tab=all"

private val steamHosts = setOf("steamcommunity.com", "login.steampowered.com", "store.steampowered.com")

private fun URI.effectivePort() = if (port != -1) port else if (scheme == "https") 443 else 80

/**
 * Used with matches, so the whole path must fit: /my/games, /profiles/<17 digits>/games/ or
 * /id/<name>/games.
 */
private val gamesPath = Regex("/(?:my|profiles/[0-9]{17}|id/[^/]+)/games/?")

/**
 * A null or malformed value makes URI throw, and runCatching turns that into null.
 */
internal fun steamPageUrl(value: String?): URI? =
    runCatching { URI(value) }.getOrNull()?.takeIf {
        // Only the community origin, or https on the default port of the Steam hosts, with no user
        // info is accepted, so userinfo or port tricks cannot change the target.
        it.userInfo == null && (
            it.scheme == steamCommunity.scheme && it.host == steamCommunity.host &&
                it.effectivePort() == steamCommunity.effectivePort() ||
                it.scheme == "https" && it.host in steamHosts && (it.port == -1 || it.port == 443)
            )
    }

internal fun isSteamGamesPage(value: String?): Boolean =
    value?.let(::steamPageUrl)?.let { it.host == steamCommunity.host && gamesPath.matches(it.path.orEmpty()) } == true

/**
 * The script result may arrive as an object or as a JSON string holding one, and the string is
 * parsed a second time. Any other value gives null, and malformed text throws JSONException.
 */
private fun steamPageResult(value: String): JSONObject? {
    return when (val result = JSONTokener(value).nextValue()) {
        is JSONObject -> result
        is String -> JSONObject(result)
        else -> null
    }
}

/**
 * Returns null for non-object or unavailable results. It throws when fields are missing or out of
 * range, so callers must handle exceptions as well as null.
 */
internal fun parseSteamGamesPage(value: String): SteamGamesPage? {
    val result = steamPageResult(value) ?: return null
    if (result.has("unavailable")) return null
    // optString yields an empty string when the key is absent, and the script sends an empty
    // string when no account is known; both become null.
    val steamId = result.optString("steamId").takeIf { it.isNotEmpty() }
    val total = result.getInt("total")
    val rows = result.getJSONArray("games")
    // The steam id must be 17 digits or absent, the total must lie in 0..40000, and at most
    // STEAM_GAMES_PAGE_SIZE rows are allowed.
    require((steamId == null || steamId.matches(Regex("[0-9]{17}"))) && total in 0..40_000 && rows.length() <= STEAM_GAMES_PAGE_SIZE)
    return SteamGamesPage(steamId, total, steamLibraryGames(rows))
}

/**
 * Only the four reason codes the script can emit pass through; anything else, including unparsable
 * text, becomes "response".
 */
internal fun steamPageFailure(value: String): String = runCatching {
    steamPageResult(value)?.optString("unavailable")?.takeIf { it in setOf("origin", "profile-mismatch", "rows", "partial") } ?: "response"
}.getOrDefault("response")

internal fun resolveSteamProfileId(gamesPageUrl: String): String? {
    val url = steamPageUrl(gamesPageUrl) ?: return null
    // Only /id/<name>/games vanity paths need a lookup, since /profiles paths already carry the
    // id.
    if (url.host != steamCommunity.host || !url.path.matches(Regex("/id/[^/]+/games/?"))) return null
    // rawPath keeps percent-encoding intact; /id/name/games/ becomes /id/name/.
    val profilePath = url.rawPath.replace(Regex("/games/?$"), "/")
    val connection = URI("$STEAM_COMMUNITY_ORIGIN$profilePath?xml=1").toURL().openConnection() as HttpURLConnection
    return try {
        // Redirects are not followed, so a redirect response is not 200 and yields null.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
        val response = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(4_096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Caps the body at 64 KiB and returns null beyond it. The finally block still
                // disconnects on this early return.
                if (response.size() + read > 65_536) return null
                response.write(buffer, 0, read)
            }
        }
        // Takes the first 17-digit steamID64 element, or null when there is none.
        Regex("<steamID64>([0-9]{17})</steamID64>")
            .find(response.toString(Charsets.UTF_8.name()))
            ?.groupValues
            ?.get(1)
    } finally {
        connection.disconnect()
    }
}

/**
 * Throws on the first bad row, so one invalid entry rejects the whole page. App ids must fit in
 * 1..4294967295, and names are trimmed to 1..512 characters.
 */
internal fun steamLibraryGames(rows: JSONArray): List<SteamLibraryGame> =
    List(rows.length()) { index ->
        val row = rows.getJSONObject(index)
        val appId = row.getLong("appid")
        val name = row.optString("name").trim()
        require(appId in 1L..UInt.MAX_VALUE.toLong() && name.isNotEmpty() && name.length <= 512)
        SteamLibraryGame(appId, name)
    }

/**
 * The script refuses pages outside the community origin or games path. It reports profile-mismatch
 * when the page owner differs from the signed-in viewer and gathers app names from app links. It
 * uses embedded rgGames rows when present, naming any without a usable name "AppID <n>". Without
 * those rows it needs the "All Games (N)" count to equal the number of rendered links, or it
 * reports partial. total counts every game, while games holds only the slice starting at offset.
 */
internal fun readSteamGamesScript(offset: Int): String =
    """
    (() => {
        if (location.origin !== '$STEAM_COMMUNITY_ORIGIN' || !/^\/(?:my|profiles\/[0-9]{17}|id\/[^/]+)\/games\/?$/.test(location.pathname)) {
            return {unavailable:'origin'};
        }
        function readAttribute(selector, attribute) {
            const raw = document.querySelector(selector)?.getAttribute(attribute) || '{}';
            try { return JSON.parse(raw); } catch (_) {
                try { return JSON.parse(raw.replace(/[\r\n]/g, '')); } catch (_) { return {}; }
            }
        }
        const data = readAttribute('[data-profile-gameslist]', 'data-profile-gameslist');
        const user = readAttribute('#application_config', 'data-userinfo');
        const profile = readAttribute('#profile_config', 'data-config');
        const asId = value => typeof value === 'string' && /^[0-9]{17}$/.test(value) ? value : '';
        const viewer = asId(typeof g_steamID === 'undefined' ? '' : g_steamID) ||
            (user.logged_in === true ? asId(user.steamid) : '');
        const pathId = location.pathname.match(/^\/profiles\/([0-9]{17})\/games/)?.[1];
        const owner = asId(pathId) || asId(data.strSteamId) || asId(data.strSteamID) || asId(data.steamid) ||
            asId(profile.steamid) || asId(window.g_rgProfileData?.steamid);
        if (owner && viewer && owner !== viewer) return {unavailable:'profile-mismatch'};
        const account = owner || (location.pathname.startsWith('/my/') ? viewer : '');

        const rendered = new Map();
        for (const link of document.querySelectorAll('a[href], button span[href]')) {
            const href = link.getAttribute('href');
            if (!href?.includes('/app/') && !href?.includes('/apps/')) continue;
            let url;
            try { url = new URL(href, location.href); } catch (_) { continue; }
            if (url.hostname !== '${steamCommunity.host}' && url.hostname !== 'store.steampowered.com') continue;
            const match = url.pathname.match(/^\/apps?\/([0-9]+)(?:\/|$)/);
            const name = link.textContent.trim();
            if (match && name && name.length <= 512) rendered.set(Number(match[1]), name);
        }

        const rows = Array.isArray(data.rgGames) ? data.rgGames : (Array.isArray(window.rgGames) ? window.rgGames : null);
        let games;
        if (rows) {
            games = rows.map(row => {
                const appid = Number(row.appid);
                const name = [row.name, row.title, row.strName, rendered.get(appid)]
                    .find(value => typeof value === 'string' && value.trim() && value.trim().length <= 512);
                return {appid, name: name?.trim() || 'AppID ' + appid};
            });
        } else {
            const total = document.body?.innerText.match(/(?:^|\n)\s*(?:All Games|Todos los juegos)\s*\(([\d.,\s]+)\)/i)?.[1];
            if (!total) return {unavailable:'rows'};
            const count = Number(total.replace(/[^0-9]/g, ''));
            if (rendered.size !== count) return {unavailable:'partial'};
            games = Array.from(rendered, ([appid, name]) => ({appid, name}));
        }
        return {steamId: account, total: games.length, games: games.slice($offset, $offset + $STEAM_GAMES_PAGE_SIZE)};
    })()
""".trimIndent()
