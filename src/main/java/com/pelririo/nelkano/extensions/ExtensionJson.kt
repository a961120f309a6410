/*
 * Validates and compares JSON values exchanged with extensions, using org.json. It checks object
 * key sets, names and three-part dotted versions, checks a restricted schema format, and checks
 * values against such a schema recursively. Failures come from require as IllegalArgumentException
 * with short codes as messages. The page function slices objects by offset and limit under a byte
 * budget, and schema and value checks share a nesting limit of 8 and reuse keys and same.
 */
package com.pelririo.nelkano.extensions

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object ExtensionJson {
    /**
     * Wrapping the value in an array lets org.json serialize scalars too; cutting the first and
     * last character removes the array brackets.
     */
    fun encode(value: Any): String = JSONArray().put(value).toString().let { it.substring(1, it.length - 1) }
    fun page(values: List<JSONObject>, options: JSONObject = JSONObject()): JSONArray {
        // Only offset and limit are allowed; any other key fails with invalid-extension-object.
        keys(options, emptySet(), setOf("offset", "limit"))
        val offset = pageInteger(options, "offset", 0, 10_000)
        val limit = pageInteger(options, "limit", 32, 128)
        // A limit of 0 passes the range check but is rejected here.
        require(limit > 0) { "invalid-discovery-page" }
        val result = JSONArray()
        // Starts with the enclosing brackets; each item adds its size plus one separator byte.
        var bytes = 2
        values.drop(offset).take(limit).forEach {
            val added = it.toString().toByteArray(Charsets.UTF_8).size + 1
            // An item that alone exceeds the 114688-byte budget fails only when it would come
            // first; once the result holds an item, an oversized item ends the page early instead.
            require(bytes + added <= 114_688 || result.length() > 0) { "discovery-item-size" }
            if (bytes + added > 114_688) return result
            // Each item is rebuilt from its text, so the result holds new objects rather than the
            // input's.
            result.put(JSONObject(it.toString())); bytes += added
        }
        return result
    }
    private fun pageInteger(obj: JSONObject, key: String, fallback: Int, max: Int): Int {
        if (!obj.has(key)) return fallback
        val value = obj.get(key)
        // Only integral numbers in 0..max pass, so 2.0 gives 2 while 2.5, -1 or a string fail.
        require(value is Number && value.toDouble() % 1.0 == 0.0 && value.toDouble() in 0.0..max.toDouble()) { "invalid-discovery-page" }
        return value.toInt()
    }
    fun same(a: Any, b: Any): Boolean = when {
        // Numbers compare by double value, so 1 and 1.0 are the same.
        a is Number && b is Number -> a.toDouble() == b.toDouble()
        // Key order does not matter; key sets must be equal and each value must match recursively.
        a is JSONObject && b is JSONObject -> a.keys().asSequence().toSet() == b.keys().asSequence().toSet() && a.keys().asSequence().all { same(a.get(it), b.get(it)) }
        a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { same(a.get(it), b.get(it)) }
        else -> a == b
    }
    fun keys(obj: JSONObject, required: Set<String>, optional: Set<String> = emptySet()) {
        require(required.all(obj::has)) { "invalid-extension-object" }
        require(obj.keys().asSequence().all { it in required || it in optional }) { "invalid-extension-object" }
    }
    fun name(value: String) = require(value.matches(Regex("[a-z][a-z0-9.-]{0,127}"))) { "invalid-extension-name" }
    fun version(value: String) = require(value.matches(Regex("[0-9]+[.][0-9]+[.][0-9]+"))) { "invalid-extension-version" }
    fun compatible(actual: String, requested: String): Boolean {
        val available = actual.split('.').map(String::toInt)
        val requiredParts = requested.split('.').map(String::toInt)
        // Needs the same major and a minor.patch at least the requested one: 1.4.0 satisfies
        // 1.3.9, 2.0.0 does not satisfy 1.9.0. Inputs are expected in the form that version
        // accepts; otherwise parsing or indexing throws.
        return available[0] == requiredParts[0] && (available[1] > requiredParts[1] || available[1] == requiredParts[1] && available[2] >= requiredParts[2])
    }
    fun schema(obj: JSONObject, depth: Int = 0) {
        require(depth <= 8) { "extension-schema-depth" }
        keys(obj, setOf("type"), setOf("properties", "required", "items", "enum", "additionalProperties"))
        require(obj.getString("type") in setOf("object", "array", "string", "number", "integer", "boolean", "null"))
        require(!obj.has("properties") || obj.get("properties") is JSONObject)
        require(!obj.has("items") || obj.get("items") is JSONObject)
        require(!obj.has("required") || obj.get("required") is JSONArray)
        require(!obj.has("enum") || obj.get("enum") is JSONArray)
        obj.optJSONObject("properties")?.let {
            require(it.length() <= 32)
            it.keys().asSequence().forEach { key -> schema(it.getJSONObject(key), depth + 1) }
        }
        obj.optJSONObject("items")?.let { schema(it, depth + 1) }
        obj.optJSONArray("required")?.let { required ->
            require(required.length() <= 32)
            // Every required name must appear under properties, so required without properties
            // fails.
            repeat(required.length()) { require(obj.optJSONObject("properties")?.has(required.getString(it)) == true) }
        }
        require(!obj.has("additionalProperties") || obj.get("additionalProperties") is Boolean)
        obj.optJSONArray("enum")?.let { require(it.length() in 1..64) }
        require(obj.toString().toByteArray(Charsets.UTF_8).size <= 32_768) { "extension-schema-size" }
    }
    fun accepts(schema: JSONObject, value: Any, depth: Int = 0) {
        require(depth <= 8) { "extension-value-depth" }
        require(when (schema.getString("type")) {
            "null" -> value === JSONObject.NULL
            "boolean" -> value is Boolean
            "number" -> value is Number && abs(value.toDouble()) <= Double.MAX_VALUE
            "integer" -> value is Number && abs(value.toDouble()) <= Double.MAX_VALUE && value.toDouble() % 1.0 == 0.0 && abs(value.toDouble()) <= 9_007_199_254_740_991.0
            "string" -> value is String && value.length <= 32_768
            "array" -> value is JSONArray
            "object" -> value is JSONObject
            else -> false
        }) { "extension-value-type" }
        // Enum literals are matched with same, so numeric literals compare by value.
        schema.optJSONArray("enum")?.let { literals -> require((0 until literals.length()).any { same(literals.get(it), value) }) { "extension-value-enum" } }
        when (value) {
            is JSONObject -> {
                require(value.length() <= 64)
                val properties = schema.optJSONObject("properties") ?: JSONObject()
                schema.optJSONArray("required")?.let { required -> repeat(required.length()) { require(value.has(required.getString(it))) { "extension-value-required" } } }
                value.keys().asSequence().forEach {
                    if (properties.has(it)) accepts(properties.getJSONObject(it), value.get(it), depth + 1)
                    else require(schema.optBoolean("additionalProperties", true)) { "extension-value-property" }
                }
            }
            is JSONArray -> {
                require(value.length() <= 256)
                schema.optJSONObject("items")?.let { repeat(value.length()) { index -> accepts(it, value.get(index), depth + 1) } }
            }
        }
        // Runs after the nested checks, so each nested value is size-checked as well as the whole.
        require(value.toString().toByteArray(Charsets.UTF_8).size <= 98_304) { "extension-value-size" }
    }
}
