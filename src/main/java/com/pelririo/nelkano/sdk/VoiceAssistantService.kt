/*
 * Publishes the voice assistant's service name, its capability string and a JSON description of
 * its methods. contract() builds a new object on each call and gives every method a JSON Schema
 * style input and output.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Service contract for voice assistants. */
public object VoiceAssistantService {
    public const val NAME: String = "nelkano.voice-assistant"
    public const val CAPABILITY: String = "assistant.voice"

    public fun contract(): JsonObject = buildJsonObject {
        put("name", NAME)
        put("version", "1.0.0")
        put("methods", buildJsonObject {
            // These six methods take an object whose additionalProperties is false and which lists
            // no properties, so their input must be an empty object.
            listOf("snapshot", "start", "stop", "cancel", "choose-model", "preview-voice").forEach { method ->
                put(method, buildJsonObject {
                    put("input", buildJsonObject {
                        put("type", "object")
                        put("additionalProperties", false)
                    })
                    // Outputs here and below only require an object and leave its fields
                    // unconstrained.
                    put("output", buildJsonObject { put("type", "object") })
                })
            }
            // set-voice and ask differ from the six above only by one required string field, voice
            // here and question below; an input missing it or adding any other key does not match.
            put("set-voice", buildJsonObject {
                put("input", buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("voice", buildJsonObject { put("type", "string") })
                    })
                    put("required", buildJsonArray { add("voice") })
                    put("additionalProperties", false)
                })
                put("output", buildJsonObject { put("type", "object") })
            })
            put("ask", buildJsonObject {
                put("input", buildJsonObject {
                    put("type", "object")
                    put("properties", buildJsonObject {
                        put("question", buildJsonObject { put("type", "string") })
                    })
                    put("required", buildJsonArray { add("question") })
                    put("additionalProperties", false)
                })
                put("output", buildJsonObject { put("type", "object") })
            })
        })
    }
}
