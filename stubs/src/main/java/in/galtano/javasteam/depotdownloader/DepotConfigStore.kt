// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.depotdownloader

import java.io.File
import okio.Path
import org.json.JSONObject

/** The manifest installed for each depot, kept as JSON in the install's .DepotDownloader folder. */
class DepotConfigStore private constructor(private val file: File) {
    val installedManifestIDs: MutableMap<Int, Long> = LinkedHashMap()

    companion object {
        lateinit var instance: DepotConfigStore
            private set

        fun loadFromFile(path: Path) {
            val store = DepotConfigStore(path.toFile())
            if (store.file.isFile) {
                val json = JSONObject(store.file.readText())
                json.keys().forEach { store.installedManifestIDs[it.toInt()] = json.getLong(it) }
            }
            instance = store
        }

        fun save() {
            val store = instance
            store.file.parentFile?.mkdirs()
            val json = JSONObject()
            store.installedManifestIDs.forEach { (depot, manifest) -> json.put(depot.toString(), manifest) }
            store.file.writeText(json.toString())
        }
    }
}
