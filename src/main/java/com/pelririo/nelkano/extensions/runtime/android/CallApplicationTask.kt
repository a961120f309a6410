/*
 * A lifecycle task that forwards an operation and its kotlinx JSON arguments to the owner's
 * application services. The arguments are converted to org.json by round-tripping them through
 * their text form, and the host's reply is converted back to kotlinx the same way.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.ExtensionJson

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

import org.json.JSONArray
import org.json.JSONObject

internal class CallApplicationTask(
  private val owner: AndroidExtensionOwner,
  private val operation: String,
  private val args: JsonArray,
  private val nativeCall: suspend (JsonArray) -> JsonElement,
) : LifecycleTask<JsonElement> {
  /**
   * A null reply from callHost is replaced by JSONObject.NULL before ExtensionJson encodes it, and
   * the encoded text is reparsed into a JsonElement. CallHostResult supplies nativeCall to the
   * host as its callback.
   */
  override suspend fun run(): JsonElement =
    Json.parseToJsonElement(
      ExtensionJson.encode(
        owner.applicationServices.callHost(operation, JSONArray(args.toString()), CallHostResult(nativeCall)::run) ?: JSONObject.NULL,
      ),
    )
}
