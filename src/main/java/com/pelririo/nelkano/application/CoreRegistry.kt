package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.NativeOptionDescriptor

fun validateNativeOption(option: NativeOptionDescriptor, value: String) {
    // Bounds apply to every option type before the type-specific check runs.
    require(option.id.length in 1..64 && option.name.length in 1..128 && value.length <= 4096)
    when (option.type) {
        "enum" -> require(option.values.size in 1..128 && option.values.map { it.id }.distinct().size == option.values.size && option.values.any { it.id == value }) { "engine-option-value" }
        "boolean" -> require(value in setOf("true", "false")) { "engine-option-value" }
        "number", "integer" -> {
            // Non-numeric text becomes null and fails the require below, the same as NaN or
            // infinity.
            val number = value.toDoubleOrNull()
            // For "integer", 3.0 passes and 3.5 fails; an absent min, max or step adds no limit,
            // but any bound given must be finite.
            require(
                number != null && number.isFinite() &&
                        (option.type == "number" || number % 1.0 == 0.0) &&
                        option.min?.let { it.isFinite() && number >= it } != false &&
                        option.max?.let { it.isFinite() && number <= it } != false &&
                        option.step?.let { it.isFinite() && it > 0.0 } != false
            )
        }
        "string" -> Unit
        else -> error("engine-option-type")
    }
}
