/*
 * Runs recovery, then returns a game's metadata and progress. Its fingerprint hashes the assets
 * keyed by system id and entry, joined by a newline.
 */
package com.pelririo.nelkano.application

import org.json.JSONObject

internal suspend fun FileGameTransferStore.inspectGame(gameId: String): JSONObject {
    recover()
    val info = game(gameId)
    val content = content(info)
    val assets = assets(info, content)
    val progress = progress(info, content)
    return metadata(info, content, fingerprint(info.systemId + "\n" + content.entry, assets), progress)
}
