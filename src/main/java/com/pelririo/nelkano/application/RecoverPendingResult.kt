/*
 * Runs store recovery, then returns an empty JSON object once it completes.
 */
package com.pelririo.nelkano.application

import org.json.JSONObject

internal suspend fun FileGameTransferStore.recoverPendingResult(): JSONObject {
    recover()
    return JSONObject()
}
