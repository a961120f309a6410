/*
 * Holds one prompt's title, choices and entry settings, defaulting to maxLength 255, not numeric
 * and not a password.
 */
package com.pelririo.nelkano.domain

data class RuntimePrompt(
    val id: Long,
    val kind: String,
    val title: String,
    val choices: List<RuntimeChoice>,
    val initial: String = "",
    val message: String = "",
    val maxLength: Int = 255,
    val numeric: Boolean = false,
    val password: Boolean = false,
)
