package com.pelririo.nelkano.platform.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Size
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.pelririo.nelkano.application.AppUpdatePhase
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.CameraCaptureRequest
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.stubs.PlatformStandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/** Gamepads, camera and microphone, sound, app updates (check, download, install), usage statistics and error reports, from the app's start as a user meets them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlatformUiJobsTest {
    // Set before the rule starts the app: the app's update host and usage endpoint point at this
    // machine, the device is arm64 (the only platform with releases), has a camera and a gamepad is connected.
    private val server = PlatformStandInServer().also {
        System.setProperty("nelkano.update.origin", it.origin)
        System.setProperty("nelkano.usage.endpoint", it.usageEndpoint)
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val pad = ShadowInputDevice.makeInputDeviceNamed("Test pad")
        // The same id is set on each KeyEvent that pad() builds, so the event's deviceId and
        // InputDevice.getDevice(PAD) both reach this device.
        ReflectionHelpers.setField(pad, "mId", PAD)
        // Both gamepad and joystick source bits are set. pad() marks its events SOURCE_GAMEPAD and
        // attaches this device to them.
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)).addInputDevice(pad)
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * In JUnit, a higher rule order runs closer to the test. Order 9 therefore sits inside the
     * compose rule (default order -1) and acts only after the activity has launched.
     */
    @get:Rule(order = 9) val usageNotice = com.pelririo.nelkano.modular.UsageNoticeAnswer(compose)
    /**
     * A getter rather than a stored value: it is read again on every use, because the activity
     * only exists once the rule has started it.
     */
    private val app get() = compose.activity.application as NelkanoApplication
    /**
     * Lazy because the activity's cacheDir only exists after the rule has launched MainActivity.
     * Calling pick(name, bytes) gives the Uri that answer() hands back as a picker result.
     */
    private val pick by lazy { TestDocuments.install(File(compose.activity.cacheDir, "picked")) }
    /**
     * SupervisorJob keeps one failing async from cancelling its siblings. Dispatchers.IO leaves
     * the main thread free to show the permission dialogs that this work waits on.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read once at construction, so stop() can restore the global that
     * aGameStateIsSentAsAnErrorReport replaces.
     */
    private val accountOrigin = NelkanoAccountTransport.ORIGIN

    @After
    fun stop() {
        // Cancelling first stops camera or microphone requests that are still pending before the
        // server they might reach is closed.
        background.cancel()
        server.close()
        // These are process-wide globals, so they must be reset here or the next test class would
        // inherit this test's origin and endpoints.
        NelkanoAccountTransport.ORIGIN = accountOrigin
        System.clearProperty("nelkano.update.origin")
        System.clearProperty("nelkano.usage.endpoint")
    }

    /**
     * isSelectable limits the match to the navigation tab, so page text with the same title does
     * not count.
     */
    private fun tab(title: String) = compose.onNode(hasText(title) and isSelectable())

    /** Opens [page]; the first tap only puts Robolectric's window in touch mode (see MainActivityTest). */
    private fun open(page: String) {
        tab("Inicio").performClick()
        tab(page).performClick()
    }

    /**
     * A label may match several nodes, such as a button and its heading, or a text and a content
     * description. The first match in tree order is used.
     */
    private fun click(label: String) = compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().run {
        // Scrolled into view first when it sits in a scrolling list.
        runCatching { performScrollTo() }
        performClick()
    }

    /**
     * Polls for up to 20 s of real time. The match is a substring, so "1 juego" also finds a
     * longer count line.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits while moving Robolectric's main-looper clock: the session's frame loop and the app's
     * coroutines run on the main dispatcher and pace themselves with delay().
     */
    private fun waitUntil(condition: () -> Boolean) {
        // Up to 2,000 rounds of 16 ms each, about 32 s on the looper clock and at least 10 s of
        // real time, before the AssertionError is thrown.
        repeat(2_000) {
            compose.waitForIdle()
            if (condition()) return
            // Moves the looper clock one frame, so that delay()-paced coroutines and the frame
            // loop make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Gives the IO-dispatcher and audio threads real time to run between frames.
            Thread.sleep(5)
        }
        throw AssertionError("condition not met")
    }

    /** Imports [name] from the library page's picker and plays it from its landing page. */
    private fun play(name: String, rom: ByteArray): SessionState.Active {
        open("Biblioteca")
        click("Importar juegos")
        answer(Intent().setData(pick(name, rom)))
        // Each test starts with an empty library, so one import shows "1 juego".
        waitFor("1 juego")
        // The library lists a game by its file name without the extension: "Bar.ch8" is shown as
        // "Bar".
        click(name.substringBefore('.'))
        click("Jugar")
        // play() returns only once the session has become Active, so callers may cast the state
        // without checking.
        waitUntil { app.sessions().state.value is SessionState.Active }
        return app.sessions().state.value as SessionState.Active
    }

    /** Answers the activity the last action started for a result (a picker). */
    private fun answer(data: Intent) {
        // nextStartedActivityForResult removes the oldest pending request from the queue, so each
        // picker is answered exactly once.
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    /** Answers the system's permission dialog MainActivity opened, as the user allows or refuses it. */
    private fun permissionDialog(permission: String, allow: Boolean, asking: Deferred<*>) {
        val shadow = shadowOf(compose.activity)
        // Stops waiting if the call finishes without asking, for example when the permission is
        // already held or the call failed. peek() leaves the dialog request in the queue for the
        // next line.
        waitUntil { asking.isCompleted || shadow.peekNextStartedActivityForResult()?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        // If the call finished without a dialog, its result or exception goes into the failure
        // message.
        check(!asking.isCompleted) { "no permission dialog: ${runCatching { asking.getCompleted() }}" }
        val dialog = shadow.nextStartedActivityForResult.intent
        // Each request must ask for exactly one permission, the expected one.
        assertEquals(listOf(permission), dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.toList())
        // The grant is recorded in the shadow before the result arrives, so a permission check
        // made on receipt already sees it.
        if (allow) shadowOf(app).grantPermissions(permission)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result Intent carries the same extras the system's permission activity returns:
        // names and results in matching order.
        shadow.receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /** A gamepad key as the system hands it to the activity. */
    private fun pad(code: Int) = compose.runOnUiThread {
        val now = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, with deviceId PAD and the gamepad source. No key-up follows.
        val event = KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD)
        // Robolectric's events don't look their device up by id.
        shadowOf(event).setDevice(InputDevice.getDevice(PAD))
        // Dispatched through the activity, the path real key events take, rather than sent to a
        // composable directly.
        compose.activity.dispatchKeyEvent(event)
    }

    @Test
    fun checksForAnUpdateInSettingsDownloadsAndInstallsIt() {
        // The check made when the app came to the front has found nothing yet.
        waitUntil { app.appUpdates().state.value.phase != AppUpdatePhase.CHECKING }
        // A byte pattern that is not constant, so the byte-for-byte comparisons below would catch
        // truncated or reordered data.
        val apk = ByteArray(50_000) { (it * 7).toByte() }
        server.release = PlatformStandInServer.Release(app.packageName, "android-arm64", "4.3.0", 25, apk, "Mejoras")
        open("Ajustes")
        click("Actualización de Nelkano")
        waitFor("Nueva versión de Nelkano 4.3.0")
        waitFor("Mejoras")
        click("Descargar actualización")
        waitFor("La descarga está verificada y lista para instalar.")
        // single() asserts that the download left exactly one file in the app-updates cache
        // directory.
        val downloaded = File(app.cacheDir, "app-updates").listFiles()!!.single()
        assertArrayEquals(apk, downloaded.readBytes())
        // What Android reads from the APK, signed like the installed app, and the system's installer.
        val signed = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a0b"))) }
        val packages = shadowOf(app.packageManager)
        // The installed package and the downloaded archive get the same SigningInfo, so their
        // signatures compare equal.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signed
        // The archive reports the same package and version as the release on the server: 4.3.0,
        // code 25.
        packages.setPackageArchiveInfo(downloaded.absolutePath, PackageInfo().apply { packageName = app.packageName; versionName = "4.3.0"; longVersionCode = 25; signingInfo = signed })
        // The authority must match the app's update FileProvider, so this Uri equals the one the
        // app puts in its install Intent.
        val shared = FileProvider.getUriForFile(app, "${app.packageName}.updates", downloaded)
        // A resolver for the install Intent that is flagged as a system app. It stands in for the
        // platform's package installer.
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, shared), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.packageinstaller"; applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM } }
        })
        // Not yet allowed to install apps: the app opens the setting for it.
        click("Instalar")
        waitFor("Autoriza la instalación en Ajustes y vuelve a pulsar Instalar.")
        // The settings screen is opened through the application context, so it shows up on the
        // application's shadow, not the activity's.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Grants install permission, so the second tap goes on to the installer.
        packages.setCanRequestPackageInstalls(true)
        click("Instalar")
        waitFor("Completa la instalación en la ventana del sistema.")
        val installer = shadowOf(app).nextStartedActivity
        // The installer gets a content Uri from the FileProvider with the APK MIME type, never a
        // file path.
        assertEquals(listOf(Intent.ACTION_VIEW, shared, "application/vnd.android.package-archive"), listOf(installer.action, installer.data, installer.type))
        // Reading through the content resolver proves that the shared Uri serves the downloaded
        // bytes.
        assertArrayEquals(apk, app.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun aGameStateIsSentAsAnErrorReport() {
        // Only the private reports module sends one (its author key is checked, so no test module
        // can be it): its part is played here through the app's report operations.
        NelkanoAccountTransport.ORIGIN = server.origin
        // The signed-in user has error reports enabled, and the report must carry this access
        // token.
        app.account().adopt(JSONObject().put("access_token", "token-1").put("user", JSONObject().put("uid", 5).put("error_reports", true)), true)
        open("Biblioteca")
        click("Importar juegos")
        answer(Intent().setData(pick("Bar.ch8", CHIP8_BAR)))
        waitFor("1 juego")
        val game = app.library().state.value.games.single().id
        val state = ByteArray(3000) { it.toByte() }
        // Slot 1 now holds a 3,000-byte state that the report operations list and lease below.
        runBlocking { AndroidGameResources(app).write(game, 1, state) }
        val reports = app.reports()
        val answer = runBlocking {
            // reports.list returns one entry per stored state. The first entry's id and version
            // are what reports.acquire needs to grant a lease.
            val listed = (reports.call(REPORTS, "reports.list", JSONArray().put(game.value)) as JSONArray).getJSONObject(0)
            val lease = reports.call(REPORTS, "reports.acquire", JSONArray().put(JSONObject().put("gameId", game.value).put("slot", 1)
                .put("stateId", listed.getString("id")).put("version", listed.getString("version")))) as JSONObject
            val resource = lease.getJSONObject("state")
            // The metadata includes the sha256 of the leased state, taken from the lease rather
            // than computed here.
            val metadata = JSONObject().put("system", "CHIP8").put("slot", 1).put("state_sha256", resource.getString("sha256"))
            // The state part names the leased resource, not the bytes. The app reads the file
            // itself under the lease and sends it as a multipart part.
            reports.call(REPORTS, "reports.postMultipart", JSONArray().put(JSONObject()
                .put("path", "/api/nelkano/error-reports").put("accountId", "5").put("lease", lease.getString("lease"))
                .put("parts", JSONArray().put(JSONObject().put("name", "metadata").put("text", metadata.toString()))
                    .put(JSONObject().put("name", "state").put("resource", resource))))) as JSONObject
        }
        assertEquals(201, answer.getInt("status"))
        val report = server.reports.single()
        assertEquals("token-1", report.token)
        // The uploaded state part must equal the bytes written to slot 1.
        assertArrayEquals(state, report.parts.single { it.name == "state" }.bytes)
    }

    @Test
    fun sharedUsageStatisticsOfAPlayedGameReachTheEndpoint() {
        open("Ajustes")
        // The modules' entries come in above the switch once Ajustes has asked for them.
        waitFor("Editor de controles")
        click("Estadísticas de uso")
        // The switch changes the setting asynchronously, so the test waits for the allowed flag
        // before playing.
        waitUntil { app.usageStatistics?.state?.value?.allowed == true }
        play("Bar.ch8", CHIP8_BAR)
        waitUntil { server.usageSamples.isNotEmpty() }
        val sample = server.usageSamples.first()
        assertEquals("chip8", sample.getString("system"))
        // A single played session is reported as sessions = 1 under the lowercase system id.
        assertEquals(1, sample.getInt("sessions"))
    }

    @Test
    fun gamepadMovesTheFocusAndPlaysTheGame() {
        tab("Inicio").performClick()
        // No node has focus until a directional key moves it. Asserting focus after DPAD_DOWN
        // shows that the pad drives navigation.
        pad(KeyEvent.KEYCODE_DPAD_DOWN)
        compose.waitForIdle()
        compose.onNode(isFocused()).assertExists()
        val playing = play("Bar.ch8", CHIP8_BAR)
        // Pixel 0 lit means the bar is drawn and the program is now waiting for key 0.
        waitUntil { (app.sessions().state.value as? SessionState.Active)?.frame?.pixels?.getOrNull(0) == true }
        // The bundled control editor owns the pad's bindings from the start; in CHIP-8's own layout the pad's B is key 0.
        waitUntil { app.gamepads().enabled.value }
        pad(KeyEvent.KEYCODE_BUTTON_B)
        // A beep together with pixel 0 cleared is the program's response to the key, so B reached
        // CHIP-8 key 0.
        waitUntil { (app.sessions().state.value as? SessionState.Active)?.frame?.let { it.beep && !it.pixels[0] } == true }
        assertEquals("chip8", playing.game.systemId)
    }

    /** Ajustes > Editor de controles > Mando: the bundled module's panel, where the Game Boy profile's A gets the pad's X. */
    private fun giveTheXButtonToA() {
        open("Ajustes")
        waitFor("Editor de controles")
        click("Editor de controles")
        // The editor opens on its first profile (Game Boy); the bundled module lists its buttons' pad buttons.
        waitFor("Mando")
        click("Mando")
        waitFor("A: predeterminado")
        click("A: predeterminado")
        // The module waits for a pad button (the pad stops moving the focus meanwhile) and the player presses X.
        waitUntil { !app.gamepads().navigationAvailable }
        pad(KeyEvent.KEYCODE_BUTTON_X)
        waitFor("A: X")
    }

    @Test
    fun padProfileIsExportedAndImportedFromTheControlEditor() {
        val file = File(app.filesDir, "nelkano-mando.json")
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(document) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { file.inputStream() }
        giveTheXButtonToA()
        // Then the profile goes to the document the player picks.
        click("Exportar perfil del mando")
        // peek only waits for the picker without taking it; answer() then consumes it.
        waitUntil { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        answer(Intent().setData(document))
        // The panel's buttons come back once the module has its answer.
        waitUntil { compose.onAllNodes(hasText("Restablecer") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The exported profile stores the Game Boy A under binding "0", as the key code of the
        // pad's X.
        assertEquals("KEY:${KeyEvent.KEYCODE_BUTTON_X}", JSONObject(file.readText()).getJSONObject("bindings").getString("0"))
        // Restablecer drops the binding; importing the document gives it back.
        click("Restablecer")
        waitFor("A: predeterminado")
        click("Importar perfil del mando")
        waitUntil { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        answer(Intent().setData(document))
        waitFor("A: X")
        click("Emparejar mando")
        // Pairing is handed off to the system's Bluetooth settings.
        waitUntil { shadowOf(compose.activity).nextStartedActivity?.action == Settings.ACTION_BLUETOOTH_SETTINGS }
    }

    @Test
    fun padButtonGivenToAInTheControlEditorPlaysTheGameInsteadOfTheOldOne() {
        giveTheXButtonToA()
        click("Volver al editor")
        // The editor's own Guardar (the canvas also draws the player's Guardar button).
        val save = compose.onNode(hasContentDescription("Guardar") and hasClickAction(), useUnmergedTree = true)
        waitUntil { runCatching { save.fetchSemanticsNode() }.isSuccess }
        save.performClick()
        // A null panel means the editor has closed after saving.
        waitUntil { app.extensions().panel.value == null }
        play("Cinco.ch8", CHIP8_KEY5)
        val frame = { (app.sessions().state.value as SessionState.Active).frame }
        // Pixel 0 lit: the bar is drawn and the program waits for key 5.
        waitUntil { frame()?.pixels?.getOrNull(0) == true }
        // CHIP-8 takes the pad's A as its key 5: the pad's own A no longer presses it, X does.
        pad(KeyEvent.KEYCODE_BUTTON_A)
        // There is no state to wait for when nothing should happen, so the looper runs a fixed 30
        // frames, about 480 ms on its clock, before checking.
        repeat(30) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        // The bar still lit and no beep: the pad's A no longer reaches key 5.
        assertTrue(frame()!!.pixels[0] && !frame()!!.beep)
        pad(KeyEvent.KEYCODE_BUTTON_X)
        waitUntil { frame()?.let { it.beep && !it.pixels[0] } == true }
    }

    @Test
    fun gameSoundReachesTheAudioOutput() {
        val written = ByteArrayOutputStream()
        // The listener runs on the audio thread, so every access to `written` is synchronized.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(written) { written.write(data) } }
        play("Tono.nes", NES_TONE)
        // At least 8,000 bytes of PCM so the check below sees more than startup silence.
        waitUntil { synchronized(written) { written.size() } > 8_000 }
        val pcm = synchronized(written) { written.toByteArray() }
        // Every second byte is the high byte of a 16-bit little-endian sample. A stream that stays
        // silent or nearly silent fails.
        assertTrue((0 until pcm.size / 2).any { pcm[it * 2 + 1].toInt() != 0 })
    }

    @Test
    fun cameraAndMicrophoneAskThroughTheActivity() {
        tab("Inicio").performClick()
        // The camera and microphone are registered before the platform objects that use them are
        // built.
        addCamera()
        microphoneSource()
        val camera = AndroidCameraPlatform(app, app.cameraAuthorization())
        val microphone = AndroidMicrophonePlatform(app, app.microphoneAuthorization())

        // A module asks; the player allows: the capture starts and samples come in.
        val allowedCamera = background.async { camera.start(MODULE, CameraCaptureRequest("0", 640, 480, 10, "jpeg")) {} }
        permissionDialog(Manifest.permission.CAMERA, allow = true, allowedCamera)
        waitUntil { allowedCamera.isCompleted }
        assertNull(allowedCamera.getCompleted().failure)
        allowedCamera.getCompleted().close()
        val allowedMicrophone = background.async { microphone.open(MODULE, 16_000) }
        permissionDialog(Manifest.permission.RECORD_AUDIO, allow = true, allowedMicrophone)
        waitUntil { allowedMicrophone.isCompleted }
        val capture = allowedMicrophone.getCompleted()
        // The source in microphoneSource writes each byte's index, so the first 640 bytes read
        // back as 0..639 truncated to bytes. Byte 300, for example, is 44.
        assertArrayEquals(ByteArray(640) { it.toByte() }, capture.read(640))
        capture.close()
        // With the permissions taken back in the system settings, it asks again and the player refuses.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val refusedCamera = background.async { runCatching { camera.start(MODULE, CameraCaptureRequest("0", 640, 480, 10, "jpeg")) {} } }
        permissionDialog(Manifest.permission.CAMERA, allow = false, refusedCamera)
        waitUntil { refusedCamera.isCompleted }
        // A refusal surfaces as an exception carrying this message, not as a failure field.
        assertEquals("camera-permission-denied", refusedCamera.getCompleted().exceptionOrNull()?.message)
        val refusedMicrophone = background.async { runCatching { microphone.open(MODULE, 16_000) } }
        permissionDialog(Manifest.permission.RECORD_AUDIO, allow = false, refusedMicrophone)
        waitUntil { refusedMicrophone.isCompleted }
        assertEquals("microphone-permission-denied", refusedMicrophone.getCompleted().exceptionOrNull()?.message)
    }

    @Test
    fun gameBoyCameraGameKeepsPlayingWhenTheCameraIsRefused() {
        addCamera()
        play("Foto.gb", GB_CAMERA)
        // The game takes a picture; the app asks for the camera and the player refuses.
        permissionDialog(Manifest.permission.CAMERA, allow = false, CompletableDeferred<Unit>())
        // The pending request clears once the refusal has been handled.
        waitUntil { app.cameraAuthorization().pendingRequest() == null }
        val frame = (app.sessions().state.value as SessionState.Active).frameNumber
        // More than 60 further frames show the session still running after the refusal.
        waitUntil { ((app.sessions().state.value as? SessionState.Active)?.frameNumber ?: 0) > frame + 60 }
    }

    private fun addCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(characteristics).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            // 0x21: the camera HAL's format for JPEG output.
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, Size(640, 480)).build(),
        )
        // The id "0" is the camera that the CameraCaptureRequest values in the tests name.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
    }

    private fun microphoneSource() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each byte is its own index in the array, so the bytes read from the start come
                // out as 0, 1, 2 and so on.
                for (index in offset until offset + size) data[index] = index.toByte()
                return size
            }
        })
    }

    private companion object {
        /**
         * The gamepad's device id, used both when registering the InputDevice and in every
         * KeyEvent.
         */
        const val PAD = 7
        const val MODULE = "module@test"
        const val REPORTS = "nelkano.error-reports@module"

        /** Draws a 4-pixel bar, waits for CHIP-8 key 0, then beeps and erases the bar. */
        val CHIP8_BAR = byteArrayOf(0x62, 0x3C, 0xA2.toByte(), 0x10, 0xD0.toByte(), 0x11, 0xE1.toByte(), 0x9E.toByte(), 0x12, 0x06,
            0xF2.toByte(), 0x18, 0xD0.toByte(), 0x11, 0x12, 0x0E, 0xF0.toByte())

        /** The same bar, waiting for CHIP-8 key 5 (V3). */
        val CHIP8_KEY5 = byteArrayOf(0x63, 0x05, 0x62, 0x3C, 0xA2.toByte(), 0x12, 0xD0.toByte(), 0x11, 0xE3.toByte(), 0x9E.toByte(), 0x12, 0x08,
            0xF2.toByte(), 0x18, 0xD0.toByte(), 0x11, 0x12, 0x10, 0xF0.toByte())

        /** Game Boy Camera cartridge (type 0xFC): selects the camera's registers and starts a capture, over and over. */
        val GB_CAMERA = ByteArray(0x8000).also { image ->
            intArrayOf(0x3E, 0x10, 0xEA, 0x00, 0x40, 0x3E, 0x01, 0xEA, 0x00, 0xA0, 0x18, 0xFB)
                .forEachIndexed { index, byte -> image[0x100 + index] = byte.toByte() }
            image[0x147] = 0xFC.toByte()
        }

        /** iNES, 16 KB PRG at $C000 (reset vector) and 8 KB CHR: starts pulse 1 at full volume and loops. */
        val NES_TONE = ByteArray(16 + 0x4000 + 0x2000).also { image ->
            byteArrayOf(0x4E, 0x45, 0x53, 0x1A, 1, 1).copyInto(image)
            intArrayOf(0x78, 0xD8, 0xA9, 0x01, 0x8D, 0x15, 0x40, 0xA9, 0xBF, 0x8D, 0x00, 0x40, 0xA9, 0xFD, 0x8D, 0x02, 0x40,
                0xA9, 0x00, 0x8D, 0x03, 0x40, 0x4C, 0x16, 0xC0).forEachIndexed { index, byte -> image[16 + index] = byte.toByte() }
            image[16 + 0x3FFD] = 0xC0.toByte()
        }
    }
}
