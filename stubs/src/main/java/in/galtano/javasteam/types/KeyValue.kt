// Stand-in for the Steam client library (in.galtano.javasteam): Steam is a sign-in service and game server that
// cannot be reached here. Written from the callers in steam/android; the "server" is a local JSON description
// (see SteamDescription).
package `in`.galtano.javasteam.types

import org.json.JSONArray
import org.json.JSONObject

/** A key-values tree; a missing key reads as an empty value. */
class KeyValue(val name: String?, val value: String?, val children: List<KeyValue>) {
    operator fun get(key: String): KeyValue = children.firstOrNull { it.name.equals(key, true) } ?: KeyValue(key, null, emptyList())

    fun asString(): String? = value

    fun asInteger(): Int = value?.toIntOrNull() ?: 0

    companion object {
        fun of(json: JSONObject, name: String? = null): KeyValue =
            KeyValue(name, null, json.keys().asSequence().map { key -> child(key, json.get(key)) }.toList())

        private fun child(key: String, value: Any): KeyValue = when (value) {
            is JSONObject -> of(value, key)
            is JSONArray -> KeyValue(key, null, List(value.length()) { child(it.toString(), value.get(it)) })
            else -> KeyValue(key, value.toString(), emptyList())
        }
    }
}
