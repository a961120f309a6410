/*
 * Declares the session graphics hooks: a shaders flag, PNG decoding into VideoScreen, and shader
 * validation.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoScreen

interface SessionGraphicsPlatform {
	val shaders: Boolean

	fun decodePng(bytes: ByteArray): VideoScreen

	fun validateShader(
		source: String,
		uniforms: Map<String, Float>,
	)
}
