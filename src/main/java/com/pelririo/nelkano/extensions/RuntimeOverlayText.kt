/*
 * Checks the optional text styling fields of one overlay node. Any failure throws
 * IllegalArgumentException from require.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONObject

object RuntimeOverlayText {
    fun validate(node: JSONObject) {
        require(node.optString("label").length <= 4_096)
        for ((key, range) in listOf(
            "textWidth" to 1.0..4_096.0,
            "fontSize" to 8.0..48.0,
            "maxLines" to 1.0..16.0,
        )) {
            if (node.has(key)) {
                // Non-numeric values fail. maxLines must also be whole, so 2.0 passes but 2.5
                // fails.
                val number = node.get(key) as? Number
                require(
                    number !== null &&
                        number.toDouble().isFinite() &&
                        number.toDouble() in range &&
                        (key != "maxLines" || number.toDouble() % 1.0 == 0.0),
                )
            }
        }
        for (key in listOf("textColor", "backgroundColor")) {
            // A color must be "#" followed by exactly eight hex digits.
            if (node.has(key)) require(node.getString(key).matches(Regex("#[a-fA-F0-9]{8}")))
        }
    }
}
