package com.pelririo.nelkano.ui.screens.player

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import com.pelririo.nelkano.domain.GameShader

@Composable
fun Modifier.gameShader(shader: GameShader?): Modifier {
    // RuntimeShader and runtime shader render effects need API 33, so older devices and a null
    // shader draw the content unchanged.
    if (shader == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return this
    // Keyed on shader so compilation and uniform setup rerun only when the shader changes; a
    // source that fails to compile yields null and the content is drawn unchanged.
    val runtimeShader = remember(shader) {
        runCatching {
            RuntimeShader(shader.source).apply {
                shader.uniforms.forEach { (name, value) ->
                    setFloatUniform(name, value)
                }
            }
        }.getOrNull()
    } ?: return this
    return this.graphicsLayer {
        // Set on every layer pass so the shader sees the current size in pixels; a shader that
        // does not declare the resolution uniform is drawn without it.
        try {
            runtimeShader.setFloatUniform("resolution", size.width, size.height)
        } catch (e: IllegalArgumentException) {
        }
        renderEffect = RenderEffect.createRuntimeShaderEffect(
            runtimeShader,
            "content",
        ).asComposeRenderEffect()
    }
}
