/*
 * Rejects text over 4,096 characters, unknown special keys, and events with neither text nor key.
 */
package com.pelririo.nelkano.domain

data class GameTextInput(val text: String = "", val key: String? = null) {
    init {
        require(text.length <= 4_096)
        require(key == null || key in setOf("BACKSPACE", "RETURN", "ESCAPE"))
        require(text.isNotEmpty() || key != null)
    }
}
