// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.depotdownloader

import `in`.galtano.javasteam.depotdownloader.data.DownloadItem

interface IDownloadListener {
    fun onDownloadStarted(item: DownloadItem) {}
    fun onDownloadCompleted(item: DownloadItem) {}
    fun onDownloadFailed(item: DownloadItem, error: Throwable) {}
    fun onChunkCompleted(depotId: Int, depotPercentComplete: Float, compressedBytes: Long, uncompressedBytes: Long) {}
    fun onFileCompleted(depotId: Int, fileName: String, depotPercentComplete: Float) {}
}
