// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.depotdownloader.data

abstract class DownloadItem(val appId: Int, val installDir: String?, val installToDirectory: Boolean)

class AppItem(
    app: Int,
    installToDirectory: Boolean = false,
    installDir: String? = null,
    val downloadAllPlatforms: Boolean = false,
    val os: String? = null,
    val downloadAllLanguages: Boolean = false,
) : DownloadItem(app, installDir, installToDirectory)
