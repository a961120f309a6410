/*
 * Holds one shader's source text, named float uniforms and revision number.
 */
package com.pelririo.nelkano.domain

data class GameShader(
    val owner: String,
    val id: String,
    val source: String,
    val uniforms: Map<String, Float>,
    val revision: Long,
)
