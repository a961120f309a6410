/*
 * Upload contract with the same shape as ReportMultipartTransport.send, so a caller can use that
 * sender or another lambda.
 */
package com.pelririo.nelkano.platform.android

import java.io.File
import java.net.HttpURLConnection
import org.json.JSONObject

internal fun interface ReportUpload {
    fun send(
        token: String,
        metadata: JSONObject,
        state: File,
        screenshot: File?,
        connected: (HttpURLConnection?) -> Unit,
    ): JSONObject
}
