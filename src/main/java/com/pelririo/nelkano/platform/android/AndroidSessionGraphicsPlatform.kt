/*
 * Android side of session graphics. Shader support is tied to API 33, where RuntimeShader and
 * RenderEffect are available. validateShader builds a shader and an effect only to surface errors,
 * and discards both. decodePng checks PNG bytes and their dimensions before a full decode, and
 * copies the pixels into a VideoScreen.
 */
package com.pelririo.nelkano.platform.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import com.pelririo.nelkano.application.SessionGraphicsPlatform
import com.pelririo.nelkano.domain.VideoScreen

internal class AndroidSessionGraphicsPlatform : SessionGraphicsPlatform {
    override val shaders: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    override fun validateShader(source: String, uniforms: Map<String, Float>) {
        check(shaders) { "graphics-shaders-unavailable" }
        // Constructing the shader compiles the source and throws on invalid shader code.
        val shader = RuntimeShader(source)
        // The resolution uniform, when the shader declares it, is set before the caller's map, so
        // a caller-supplied value overrides it.
        try {
            // The catch lets shaders that do not declare this uniform pass.
            shader.setFloatUniform("resolution", 1f, 1f)
        } catch (e: IllegalArgumentException) {
        }
        // An unknown uniform name or a mismatched type throws, so a bad map fails validation.
        uniforms.forEach { (name, value) -> shader.setFloatUniform(name, value) }
        RenderEffect.createRuntimeShaderEffect(shader, "content")
    }

    override fun decodePng(bytes: ByteArray): VideoScreen {
        val pngSignature = byteArrayOf(
            0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
        )
        // This rejects short or non-PNG input before BitmapFactory parses it.
        require(bytes.size >= 24 && bytes.take(8) == pngSignature.toList())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the header without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Oversized images are refused before the full decode, so the pixel array holds at most
        // 2,048 × 2,048 = 4,194,304 ints.
        require(bounds.outWidth in 1..2_048 && bounds.outHeight in 1..2_048 && bounds.outMimeType == "image/png")
        val bitmap: Bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            // getPixels copies ARGB ints row by row, with the row stride equal to the width.
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return VideoScreen(bitmap.width, bitmap.height, pixels)
        } finally {
            // Recycling in finally frees the bitmap even if copying fails; the copied array stays
            // valid afterwards.
            bitmap.recycle()
        }
    }
}
