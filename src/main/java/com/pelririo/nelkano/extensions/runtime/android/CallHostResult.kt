package com.pelririo.nelkano.extensions.runtime.android

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray

import org.json.JSONArray
import org.json.JSONTokener

/**
 * Converts the org.json argument array to a kotlinx [JsonArray], calls [nativeCall], and parses
 * the result's JSON text back into an org.json value with [JSONTokener].
 */
internal class CallHostResult(
  private val nativeCall: suspend (JsonArray) -> JsonElement,
) {
  suspend fun run(array: JSONArray): Any {
    // org.json and kotlinx values share no type, so arguments cross over as JSON text.
    val args = Json.parseToJsonElement(array.toString()).jsonArray
    // nextValue can yield a JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL, so
    // the result is typed Any.
    return JSONTokener(nativeCall(args).toString()).nextValue()
  }
}
