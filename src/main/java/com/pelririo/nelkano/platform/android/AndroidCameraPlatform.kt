/*
 * Adapts Android camera2 to the CameraPlatform interface: it reports availability and permission
 * state, lists cameras by lens facing, streams frames from a chosen camera, and decodes frames
 * into pixel arrays. start picks a JPEG size, starts a dedicated HandlerThread that runs every
 * camera and ImageReader callback, and suspends until a repeating capture request is running, a
 * callback fails, or the timeout fires. Frames from the ImageReader are throttled to the requested
 * fps, optionally re-encoded to PNG, size-checked and passed to accept. The returned CameraCapture
 * and the callbacks share atomic state, so whichever path closes first releases the session,
 * device, reader and thread once.
 */
package com.pelririo.nelkano.platform.android

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.media.ImageReader

import com.pelririo.nelkano.domain.CameraCapture
import com.pelririo.nelkano.domain.CameraCaptureRequest
import com.pelririo.nelkano.domain.CameraCapturedFrame
import com.pelririo.nelkano.domain.CameraDeviceInfo
import com.pelririo.nelkano.domain.CameraPlatform
import com.pelririo.nelkano.domain.CameraPlatformInfo
import com.pelririo.nelkano.domain.VideoScreen

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal class AndroidCameraPlatform(
    context: Context,
    private val authorization: AndroidCameraAuthorization,
) : CameraPlatform {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * When the device reports no camera feature, list returns an empty list; start does not
     * consult this flag.
     */
    private val available = context.packageManager.hasSystemFeature(
        PackageManager.FEATURE_CAMERA_ANY
    )

    /**
     * Permission is reported as "granted" or "prompt" only, based on authorization.granted().
     */
    override fun capabilities(): CameraPlatformInfo = CameraPlatformInfo(
        available, if (authorization.granted()) "granted" else "prompt"
    )

    override fun list(): List<CameraDeviceInfo> {
        if (!available) return emptyList()
        // Each id becomes one entry whose position comes from LENS_FACING; a null or external
        // facing maps to "external", so id "1" facing front gives "Camera 1 (front)".
        return manager.cameraIdList.map { id ->
            val face = manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING)
            val position = when (face) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                else -> "external"
            }
            CameraDeviceInfo(id, "Camera $id ($position)", position)
        }
    }

    /**
     * openCamera needs the camera permission, which start checks through authorization.authorize
     * rather than a direct permission check.
     */
    @SuppressLint("MissingPermission")
    override suspend fun start(
        owner: String,
        request: CameraCaptureRequest,
        accept: (CameraCapturedFrame) -> Unit,
    ): CameraCapture {
        // The id is checked before authorization, so an unknown id throws IllegalArgumentException
        // without asking for permission; a refusal throws IllegalStateException.
        require(request.cameraId in manager.cameraIdList) { "camera-not-found" }
        check(authorization.authorize(owner)) { "camera-permission-denied" }
        val characteristics = manager.getCameraCharacteristics(request.cameraId)
        // Among JPEG output sizes within 1280x720, the one nearest the request by summed width and
        // height difference wins; for 1000x700, 1280x720 scores 300 and 640x480 scores 580, so
        // 1280x720 is chosen, and ties go to the first listed.
        val size = characteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG)
            ?.filter { it.width in 1..1280 && it.height in 1..720 }
            ?.minByOrNull {
                abs(it.width - request.width) + abs(it.height - request.height)
            } ?: throw IllegalStateException("camera-format-unavailable")
        // All callbacks below run on this thread's looper, which is why nextFrameAt can be a plain
        // var.
        val thread = HandlerThread("Nelkano-ModuleCamera").also { it.start() }
        val handler = Handler(thread.looper)
        // With room for two images, acquireLatestImage can drop an older queued frame in favour of
        // the newest.
        val reader = ImageReader.newInstance(
            size.width, size.height, ImageFormat.JPEG, 2
        )
        // closed makes teardown happen once; deviceRef and sessionRef are filled in by callbacks
        // as they complete, so close releases whatever has been opened so far.
        val closed = AtomicBoolean(false)
        val failed = AtomicReference<String?>(null)
        val deviceRef = AtomicReference<CameraDevice?>(null)
        val sessionRef = AtomicReference<CameraCaptureSession?>(null)
        // Earliest System.nanoTime at which the next frame may be delivered; starting at 0 lets
        // the first frame through.
        var nextFrameAt = 0L
        val resource = object : CameraCapture {
            // Revoked permission takes precedence over any stored failure code; null means the
            // capture is healthy.
            override val failure: String?
                get() = if (!authorization.granted()) "camera-permission-revoked"
                else failed.get()

            override fun close() {
                // compareAndSet makes close idempotent, getAndSet(null) hands each object to
                // exactly one closer, and runCatching keeps one failing close from skipping the
                // rest.
                if (closed.compareAndSet(false, true)) {
                    sessionRef.getAndSet(null)?.runCatching { close() }
                    deviceRef.getAndSet(null)?.runCatching { close() }
                    reader.runCatching { close() }
                    thread.quitSafely()
                }
            }
        }

        reader.setOnImageAvailableListener({ source ->
            if (closed.get()) return@setOnImageAvailableListener
            // A null or throwing acquire skips this callback without touching failure state.
            val image = source.runCatching { acquireLatestImage() }.getOrNull()
                ?: return@setOnImageAvailableListener
            try {
                // Drop frames that arrive before the next slot allowed by the requested fps.
                val now = System.nanoTime()
                if (now < nextFrameAt) return@setOnImageAvailableListener
                // At 30 fps the gap is 1_000_000_000 / 30 = 33,333,333 ns; an fps of 0 throws
                // ArithmeticException here and ends in camera-frame-failed.
                nextFrameAt = now + NANOS_PER_SECOND / request.fps
                val buffer = image.planes[0].buffer
                // Frames must be 1 byte to 4 MiB before they are copied.
                require(buffer.remaining() in 1..MAX_FRAME_BYTES) { "camera-frame-limit" }
                val jpeg = ByteArray(buffer.remaining()).also(buffer::get)
                // PNG output is decoded through decoded, which also enforces the 1280x720 and MIME
                // limits, then re-encoded losslessly; the bitmap is recycled even if compress
                // returns false and check throws.
                val bytes = if (request.format == "png") {
                    val bitmap = decoded(jpeg)
                    try {
                        ByteArrayOutputStream().use { output ->
                            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                            output.toByteArray()
                        }
                    } finally {
                        bitmap.recycle()
                    }
                } else {
                    jpeg
                }
                // A PNG can be larger than its source JPEG, so the size limit is checked again
                // after encoding.
                require(bytes.size <= MAX_FRAME_BYTES) { "camera-frame-limit" }
                // A close that happened during encoding suppresses delivery; accept runs on the
                // camera handler thread.
                if (!closed.get()) {
                    accept(
                        CameraCapturedFrame(
                            width = image.width,
                            height = image.height,
                            bytes = bytes,
                            mimeType = if (request.format == "png") {
                                "image/png"
                            } else {
                                "image/jpeg"
                            },
                            timestampNanos = image.timestamp,
                        )
                    )
                }
            } catch (e: Throwable) {
                // Any exception, including one thrown by accept, ends the stream; the consumer
                // learns of it only through failure.
                failed.set("camera-frame-failed")
                resource.close()
            } finally {
                // The image is returned to the reader on every path, including the fps drop above.
                image.close()
            }
        }, handler)

        try {
            // On timeout, withTimeout cancels the suspended call, which triggers
            // invokeOnCancellation, and the catch below closes again harmlessly before rethrowing.
            return withTimeout(CAMERA_START_TIMEOUT_MS) {
                suspendCancellableCoroutine { continuation ->
                    fun fail(code: String) {
                        // fail resumes only while start is still waiting; after start has
                        // returned, later errors show up only through failure.
                        failed.set(code)
                        resource.close()
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                IllegalStateException(code)
                            )
                        }
                    }

                    // Cancellation during opening tears down anything already created.
                    continuation.invokeOnCancellation { resource.close() }
                    manager.openCamera(
                        request.cameraId,
                        object : CameraDevice.StateCallback() {
                            override fun onOpened(camera: CameraDevice) {
                                // If start was cancelled or timed out while the device was
                                // opening, the late camera is closed instead of kept.
                                if (closed.get()) {
                                    camera.close()
                                    return
                                }
                                // Stored before the session is created, so a close from here on
                                // also closes the device.
                                deviceRef.set(camera)
                                try {
                                    camera.createCaptureSession(
                                        listOf(reader.surface),
                                        object : CameraCaptureSession.StateCallback() {
                                            override fun onConfigured(
                                                session: CameraCaptureSession
                                            ) {
                                                // Same late-arrival guard for a session configured
                                                // after start was abandoned.
                                                if (closed.get()) {
                                                    session.close()
                                                    return
                                                }
                                                sessionRef.set(session)
                                                try {
                                                    // A still-capture template with JPEG quality 80 and
                                                    // orientation 0, repeated continuously, produces the
                                                    // frame stream into the reader surface.
                                                    val capture = camera
                                                        .createCaptureRequest(
                                                            CameraDevice.TEMPLATE_STILL_CAPTURE
                                                        )
                                                    capture.addTarget(reader.surface)
                                                    capture.set(
                                                        CaptureRequest.JPEG_QUALITY,
                                                        80,
                                                    )
                                                    capture.set(
                                                        CaptureRequest.JPEG_ORIENTATION,
                                                        0,
                                                    )
                                                    session.setRepeatingRequest(
                                                        capture.build(), null, handler
                                                    )
                                                    // If the coroutine is no longer waiting, the
                                                    // now-running capture would have no owner, so it is
                                                    // closed.
                                                    if (continuation.isActive) {
                                                        continuation.resume(resource)
                                                    } else {
                                                        resource.close()
                                                    }
                                                } catch (e: Throwable) {
                                                    fail("camera-start-failed")
                                                }
                                            }

                                            override fun onConfigureFailed(
                                                session: CameraCaptureSession
                                            ) {
                                                // The failed session is closed before fail tears
                                                // down the device and reader.
                                                session.close()
                                                fail("camera-configuration-failed")
                                            }
                                        },
                                        handler,
                                    )
                                } catch (e: Throwable) {
                                    fail("camera-configuration-failed")
                                }
                            }

                            // After start has returned, a disconnect or device error only records
                            // a code and closes the capture.
                            override fun onDisconnected(camera: CameraDevice) {
                                camera.close()
                                fail("camera-disconnected")
                            }

                            override fun onError(camera: CameraDevice, error: Int) {
                                camera.close()
                                fail("camera-device-error")
                            }
                        },
                        handler,
                    )
                }
            }
        } catch (error: Throwable) {
            // Every failure path, including timeout and cancellation, closes the capture before
            // rethrowing.
            resource.close()
            throw error
        }
    }

    /**
     * decoded limits bitmaps to 1280x720, so the pixel array holds at most 921,600 ints; pixels
     * are copied before the bitmap is recycled.
     */
    override fun decode(frame: CameraCapturedFrame): VideoScreen {
        val bitmap = decoded(frame.bytes)
        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return VideoScreen(bitmap.width, bitmap.height, pixels)
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Cancellation is delegated entirely to the authorization object.
     */
    override fun cancel(owner: String) = authorization.cancel(owner)
    override fun cancelAll() = authorization.cancelAll()

    /**
     * Shared by PNG re-encoding and decode. It reads only the header first, so oversized or
     * unreadable input is rejected before any pixel memory is allocated.
     */
    private fun decoded(bytes: ByteArray): Bitmap {
        require(bytes.size in 1..MAX_FRAME_BYTES)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // An unreadable header leaves outWidth at -1 and fails this range check.
        require(bounds.outWidth in 1..1280 && bounds.outHeight in 1..720) {
            "camera-frame-limit"
        }
        // A null outMimeType, or one other than JPEG or PNG, is rejected here.
        require(bounds.outMimeType in setOf("image/jpeg", "image/png")) {
            "camera-frame-limit"
        }
        // A full decode that still returns null throws IllegalStateException.
        return checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    private companion object {
        /**
         * Upper bound on how long start waits for the device, session and repeating request, in
         * milliseconds.
         */
        const val CAMERA_START_TIMEOUT_MS = 15_000L
        const val NANOS_PER_SECOND = 1_000_000_000L
        /**
         * Per-frame byte limit of 4 MiB, applied to the raw JPEG, the encoded output and decode
         * input.
         */
        const val MAX_FRAME_BYTES = 4_194_304
    }
}
