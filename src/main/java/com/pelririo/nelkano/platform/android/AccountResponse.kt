/*
 * Pairs an HTTP status code with its parsed JSON response body.
 */
package com.pelririo.nelkano.platform.android

import org.json.JSONObject

internal data class AccountResponse(val status: Int, val body: JSONObject)
