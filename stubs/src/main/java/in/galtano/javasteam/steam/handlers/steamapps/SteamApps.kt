// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam.handlers.steamapps

import `in`.galtano.javasteam.steam.handlers.ClientMsgHandler
import `in`.galtano.javasteam.steam.steamclient.AsyncJobSingle
import `in`.galtano.javasteam.steam.steamclient.SteamClient
import `in`.galtano.javasteam.types.KeyValue
import org.json.JSONArray
import org.json.JSONObject

data class License(val packageID: Int, val accessToken: Long)

data class PICSRequest(val id: Int, val accessToken: Long = 0)

class PICSProductInfo(val id: Int, val keyValues: KeyValue)

class PICSProductInfoCallback(val apps: Map<Int, PICSProductInfo>, val packages: Map<Int, PICSProductInfo>)

class PICSProductInfoResult(val complete: Boolean, val failed: Boolean, val results: List<PICSProductInfoCallback>)

class PICSTokensCallback(val appTokens: Map<Int, Long>, val packageTokens: Map<Int, Long>)

/** Product info comes from the description; only what the logged-on account licenses is answered. */
class SteamApps(client: SteamClient) : ClientMsgHandler(client) {
    fun picsGetProductInfo(apps: List<PICSRequest>, packages: List<PICSRequest>) = AsyncJobSingle.of {
        val server = server()
        val owned = ownedApps()
        val packageInfo = packages.filter { it.id in checkNotNull(client.account).packages }.mapNotNull { request ->
            server.packageApps(request.id)?.let { ids -> request.id to PICSProductInfo(request.id, KeyValue.of(JSONObject().put("appids", JSONArray(ids)))) }
        }.toMap()
        val appInfo = apps.filter { it.id in owned }.mapNotNull { request ->
            server.app(request.id)?.let { app ->
                val common = JSONObject().put("type", app.optString("type")).put("name", app.optString("name"))
                // Only type and name go into the common section; Steam's app info also carries
                // sections such as config and depots.
                request.id to PICSProductInfo(request.id, KeyValue.of(JSONObject().put("common", common)))
            }
        }.toMap()
        PICSProductInfoResult(true, false, listOf(PICSProductInfoCallback(appInfo, packageInfo)))
    }

    fun picsGetAccessTokens(appIds: List<Int>, packageIds: List<Int>) = AsyncJobSingle.of {
        server()
        // Every token is 0 here, where Steam sends the access tokens it grants.
        PICSTokensCallback(appIds.associateWith { 0L }, packageIds.associateWith { 0L })
    }

    /** The apps in the packages the logged-on account holds. */
    fun ownedApps(): Set<Int> {
        val account = checkNotNull(client.account) { "not logged on" }
        return account.packages.flatMap { server().packageApps(it).orEmpty() }.toSet()
    }
}
