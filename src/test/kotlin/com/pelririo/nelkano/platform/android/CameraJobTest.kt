package com.pelririo.nelkano.platform.android

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import com.pelririo.nelkano.domain.CameraCaptureRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** A module asks for the camera: the capture starts once allowed, nothing is opened when refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CameraJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val authorization = AndroidCameraAuthorization(context)
    private val request = CameraCaptureRequest("0", 640, 480, 10, "jpeg")

    @Before
    fun camera() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(640, 480)).build(),
        )
        shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
    }

    /** Starts a capture while MainActivity's permission dialog answers [allow]. */
    private fun start(allow: Boolean, frames: MutableList<Any>) = runBlocking {
        val platform = AndroidCameraPlatform(context, authorization)
        assertEquals(listOf("back"), platform.list().map { it.facing })
        val dialog = async {
            authorization.requests.first().also {
                if (allow) shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
                authorization.answer(it, allow)
            }
        }
        runCatching { platform.start("module@test", request) { frames += it } }.also { dialog.await() }
    }

    @Test
    fun allowedStartsTheCapture() {
        val capture = start(allow = true, frames = mutableListOf()).getOrThrow()
        assertNull(capture.failure)
        capture.close()
    }

    @Test
    fun refusedGivesNothing() {
        val frames = mutableListOf<Any>()
        val failure = start(allow = false, frames = frames).exceptionOrNull()
        assertEquals("camera-permission-denied", failure?.message)
        assertEquals(emptyList<Any>(), frames)
    }

    private companion object {
        /** The camera HAL's format for JPEG output (ImageFormat.JPEG once published). */
        const val HAL_PIXEL_FORMAT_BLOB = 0x21
    }
}
