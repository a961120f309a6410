/*
 * Stores a transfer's final size and hash, returning its id in JSON.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONObject

internal fun finishTransfer(
  transfer: GameTransfers.Transfer,
  size: Long,
  sha: String,
): JSONObject {
  transfer.size = size
  transfer.sha256 = sha
  return JSONObject().put("id", transfer.id)
}
