/*
 * Captures the current pixels of a view found through a surface reference, and encodes captured
 * screens as image bytes. The constructor's lookup function turns each reference into a view or
 * null. surfaceAvailable runs a quick check on that view, and surface copies its pixels on the
 * main thread into a VideoScreen. image rebuilds a bitmap from a VideoScreen and compresses it.
 * Each call creates its own bitmap and recycles it before returning.
 */
package com.pelririo.nelkano.platform.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View

import com.pelririo.nelkano.application.SessionMediaPlatform
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.domain.VideoScreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import kotlin.coroutines.resume

class AndroidSessionMediaPlatform(
    private val view: (SurfaceReference) -> View?,
) : SessionMediaPlatform {
    override fun surfaceAvailable(reference: SurfaceReference): Boolean = view(reference).let { it != null && it.width > 0 && it.height > 0 && it.isAttachedToWindow }

    override suspend fun surface(reference: SurfaceReference): VideoScreen? = withContext(Dispatchers.Main.immediate) {
        val target = view(reference) ?: return@withContext null
        val width = target.width
        val height = target.height
        // Returns null before any bitmap is allocated when a side is zero or above 4096, or the
        // view is detached.
        if (width !in 1..4096 || height !in 1..4096 || width.toLong() * height > 16_777_216L || !target.isAttachedToWindow) return@withContext null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // While a copy request is still pending, its callback takes over recycling the bitmap.
        var pending = false
        try {
            if (target is SurfaceView) {
                if (!target.holder.surface.isValid) return@withContext null
                // A SurfaceView's content lives on its own surface, which draw() does not render,
                // so PixelCopy is used. If the three-second timeout fires, pending stays true and
                // the bitmap is left for the callback to recycle.
                val copied = withTimeout(3_000) {
                    suspendCancellableCoroutine { resume ->
                        pending = true
                        try {
                            PixelCopy.request(target, bitmap, PixelCopy.OnPixelCopyFinishedListener { result ->
                                pending = false
                                // After a timeout or cancellation nobody reads the bitmap, so the
                                // late callback frees it.
                                if (resume.isActive) resume.resume(result) else bitmap.recycle()
                            }, Handler(Looper.getMainLooper()))
                        } catch (error: Throwable) {
                            // A throwing request never calls back, so ownership returns to the
                            // finally block.
                            pending = false
                            throw error
                        }
                    }
                }
                if (copied != PixelCopy.SUCCESS) return@withContext null
            } else {
                target.draw(Canvas(bitmap))
            }
            // Copying the pixels into an array lets the finally block recycle the bitmap while
            // VideoScreen keeps the data.
            val argb = IntArray(width * height)
            bitmap.getPixels(argb, 0, width, 0, 0, width, height)
            VideoScreen(width, height, argb)
        } finally {
            if (!pending && !bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Only "png" selects PNG, and any other format string gives JPEG at quality 90. A false result
     * from compress makes check throw, and the finally block still recycles the bitmap.
     */
    override fun image(screen: VideoScreen, format: String): ByteArray {
        val bitmap = Bitmap.createBitmap(screen.argb, screen.width, screen.height, Bitmap.Config.ARGB_8888)
        return try {
            val bytes = java.io.ByteArrayOutputStream().use { stream ->
                check(bitmap.compress(if (format == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, stream))
                stream.toByteArray()
            }
            bytes
        } finally {
            bitmap.recycle()
        }
    }
}
