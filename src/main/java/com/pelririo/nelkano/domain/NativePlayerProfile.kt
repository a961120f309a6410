/*
 * Builds an immutable player profile whose constructor rejects any key, template or input outside
 * fixed patterns by throwing IllegalArgumentException.
 */
package com.pelririo.nelkano.domain

data class NativePlayerProfile(
    val key: String,
    val template: String,
    val inputs: Map<String, String> = emptyMap()
) {
    init {
        // Key and template must also differ, so key "A" with template "A" fails.
        require(key.matches(IDENTIFIER) && template.matches(IDENTIFIER) && key != template)
        require(inputs.size <= 64)
        inputs.forEach { (name, value) ->
            require(name.matches(INPUT_NAME) && value.matches(IDENTIFIER))
        }
    }

    private companion object {
        val IDENTIFIER = Regex("[A-Z][A-Z0-9_]{0,63}")
        val INPUT_NAME = Regex("[a-z][a-z0-9-]{0,63}")
    }
}
