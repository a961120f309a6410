// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.steam

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * What the stand-in serves in place of Steam, read from the JSON file named by the system property
 * "nelkano.steam.description" (no file: no connection):
 * {"accounts":[{"name","password","steamId","guard":"none|email|device|confirm","code","email","packages":[ids]}],
 *  "packages":{"id":{"appids":[ids]}},
 *  "apps":{"id":{"type","name","depots":{"id":{"manifest":id,"path":"local folder with the depot's files"}}}},
 *  "latencyMs": delay per downloaded chunk}
 */
class SteamDescription(private val json: JSONObject) {
    class Account(val name: String, val password: String, val steamId: Long, val guard: String, val code: String,
                  val email: String, val packages: List<Int>) {
        /** The refresh token the stand-in issues: it stays valid while the password is unchanged. */
        val token: String get() = MessageDigest.getInstance("SHA-256")
            .digest("$name:$password".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    class Depot(val id: Int, val manifest: Long, val path: File)

    val latencyMs: Long get() = json.optLong("latencyMs", 0)

    fun account(name: String): Account? {
        val list = json.optJSONArray("accounts") ?: return null
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            if (!item.getString("name").equals(name, ignoreCase = true)) continue
            val packages = item.optJSONArray("packages")
            return Account(item.getString("name"), item.getString("password"), item.getString("steamId").toLong(),
                item.optString("guard", "none"), item.optString("code"), item.optString("email"),
                List(packages?.length() ?: 0) { packages!!.getInt(it) })
        }
        return null
    }

    fun packageApps(id: Int): List<Int>? = json.optJSONObject("packages")?.optJSONObject(id.toString())
        ?.optJSONArray("appids")?.let { ids -> List(ids.length()) { ids.getInt(it) } }

    fun app(id: Int): JSONObject? = json.optJSONObject("apps")?.optJSONObject(id.toString())

    fun depots(app: Int): List<Depot> {
        val depots = app(app)?.optJSONObject("depots") ?: return emptyList()
        return depots.keys().asSequence().map { key ->
            val depot = depots.getJSONObject(key)
            Depot(key.toInt(), depot.optLong("manifest", 1), File(depot.getString("path")))
        }.sortedBy { it.id }.toList()
    }

    companion object {
        fun read(): SteamDescription? = System.getProperty("nelkano.steam.description")?.let(::File)
            ?.takeIf { it.isFile }?.let { SteamDescription(JSONObject(it.readText())) }
    }
}
