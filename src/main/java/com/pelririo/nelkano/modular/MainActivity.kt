/*
 * The app's single activity. In onCreate it registers the Android result launchers for
 * permissions, document pickers and a JSON document creator. It also starts coroutines that
 * collect requests from the application's owners and launch the matching launcher. Each result is
 * handed back either through the request remembered in a field or through the owner's pending
 * request. runStartupTasks sets the Compose content, wiring library, session, module, Steam and
 * community state into NelkanoApp and the player screen, then runs account refresh, chat and
 * native installation while the activity is started. Input goes to the application's gamepad hub
 * first, then to the UI router, then to the framework, and lifecycle callbacks switch foreground
 * state and release held buttons.
 */
package com.pelririo.nelkano.modular

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.application.LibraryOwner
import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.RpgRtpLibrary
import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.UsageStatistics
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner
import com.pelririo.nelkano.platform.android.AndroidCommunity
import com.pelririo.nelkano.ui.NelkanoApp
import com.pelririo.nelkano.ui.components.AndroidGamepadInputPriority
import com.pelririo.nelkano.ui.components.LocalAndroidGamepadInputPriority
import com.pelririo.nelkano.ui.components.LocalGamepadKeyMapping
import com.pelririo.nelkano.ui.components.LocalGamepadUiEvents
import com.pelririo.nelkano.ui.components.LocalSocialNotificationCounts
import com.pelririo.nelkano.ui.components.SocialNotificationCounts
import com.pelririo.nelkano.ui.screens.player.LocalPlayerBitmapState
import com.pelririo.nelkano.ui.screens.player.LocalPlayerPerformanceSource
import com.pelririo.nelkano.ui.screens.player.LocalPlayerSpeedState
import com.pelririo.nelkano.ui.screens.player.PlayerScreen
import com.pelririo.nelkano.ui.screens.player.PlayerSessionUiState
import com.pelririo.nelkano.ui.theme.NelkanoColors
import com.pelririo.nelkano.ui.theme.NelkanoTheme
import androidx.compose.ui.graphics.luminance
import kotlin.jvm.internal.Ref
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityGroupAlert
import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.RuntimeAnswer
import com.pelririo.nelkano.extensions.runtime.android.InitialModulePresentation
import com.pelririo.nelkano.platform.android.AndroidCameraAuthorization
import com.pelririo.nelkano.platform.android.AndroidGamepadProfileFiles
import com.pelririo.nelkano.platform.android.AndroidMicrophoneAuthorization
import com.pelririo.nelkano.platform.android.AndroidModuleDocuments
import com.pelririo.nelkano.platform.android.StreamingApproval
import com.pelririo.nelkano.ui.BrowserView
import com.pelririo.nelkano.ui.BrowserViewPreferences
import com.pelririo.nelkano.ui.components.AndroidGamepadUiRouter
import com.pelririo.nelkano.ui.components.RuntimePromptDialog
import com.pelririo.nelkano.ui.screens.library.SteamLibraryUi
import com.pelririo.nelkano.ui.screens.settings.SteamClientDialog
import com.pelririo.nelkano.ui.screens.settings.SteamSettingsUi

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import steam.model.SteamClientPrompt

/**
 * Every coroutine here runs in importScope, which onDestroy cancels as a whole, so collectors,
 * imports and the startup tasks do not outlive the instance that launched them.
 */
class MainActivity : ComponentActivity() {
    /**
     * Only the latest tapped alert is resolved: openCommunityAlert cancels this job before
     * starting a new one, so an older resolution cannot overwrite a newer one.
     */
    private var communityAlertJob: Job? = null
    /**
     * Replaced on each onResume and cancelled and set to null in onPause, so at most one account
     * refresh started by resume is running at a time.
     */
    private var accountRefreshJob: Job? = null
    /**
     * Like accountRefreshJob, this chat observation job lives only between onResume and onPause.
     */
    private var communityChatJob: Job? = null
    /** Hides the system bars while true; applied by [applySystemBars]. */
    internal var immersivePlayer = false
    /** Whether the status and navigation bars use light icons. */
    internal var lightBars = false
    /**
     * Read and cleared by the streamingPermission callback in onCreate; when it is null, a
     * permission result is dropped without answering any streaming request.
     */
    internal var streamApproval: StreamingApproval.Request? = null
    /**
     * Dismissed in every onDestroy, including recreation, so the dialog's window is not left
     * attached to a destroyed activity.
     */
    internal var streamDialog: AlertDialog? = null
    /**
     * When set, the camera permission callback answers this request instead of asking the
     * authorization for its pending one; the field is cleared after every result.
     */
    internal var moduleCameraRequest: AndroidCameraAuthorization.Request? = null
    /**
     * Microphone counterpart of moduleCameraRequest, answered and cleared by the microphone
     * permission callback.
     */
    internal var moduleMicrophoneRequest: AndroidMicrophoneAuthorization.Request? = null
    /**
     * Preferred over moduleDocuments.outstandingRequest() when the document picker returns, then
     * cleared whatever the result.
     */
    internal var moduleDocumentRequest: AndroidModuleDocuments.Request? = null
    /**
     * Shared by the gamepad profile picker and creator callbacks, because only one of the two can
     * be open at a time for a request.
     */
    internal var gamepadFileRequest: AndroidGamepadProfileFiles.Request? = null
    /**
     * Holds the startup pre-draw listener until it releases the first frame, so the listener can
     * remove itself from the view tree observer.
     */
    private var startupDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    /** Gamepad-driven UI navigation. */
    private val gamepadUi: AndroidGamepadUiRouter by lazy {
        // Built on first use from the application's gamepad hub. Navigation events are sent to
        // hub.navigation, keys are mapped through uiKeyCode, and the router is active only while
        // navigationAvailable is true.
        val hub = (application as NelkanoApplication).gamepads()
        AndroidGamepadUiRouter(
            dispatch = { event -> hub.navigation.send(event) },
            mapping = { hub.uiKeyCode(it) },
            enabled = { hub.navigationAvailable },
        )
    }

    /**
     * Cancels the per-activity work. The shared requests are cancelled only when finishing; the
     * static reference is cleared only if it still points at this instance, so an older instance
     * destroyed after a newer one was created leaves the newer one registered.
     */
    override fun onDestroy() {
        if (currentPlayer.get() === this) currentPlayer.clear()
        // Pending requests are cancelled only when the activity is really
        // finishing, not when it is recreated for a configuration change.
        if (isFinishing) (application as NelkanoApplication).cameraAuthorization().cancelAll()
        if (isFinishing) (application as NelkanoApplication).microphoneAuthorization().cancelAll()
        gamepadUi.reset()
        if (isFinishing) (application as NelkanoApplication).moduleDocuments().cancelAll()
        if (isFinishing) (application as NelkanoApplication).gamepads().profileFiles.cancel()
        // Unlike the requests guarded by isFinishing, the dialog is dismissed and
        // approval.cancel() is called on every destroy, including a configuration change.
        streamDialog?.dismiss()
        (application as NelkanoApplication).streaming().approval.cancel()
        // When finishing, a null selection is passed to the patch owner, as if the picker had been
        // cancelled.
        if (isFinishing) (application as NelkanoApplication).patches().selected(null)
        if (isFinishing) (application as NelkanoApplication).account().cancelImageSelection()
        // Cancelling the scope's SupervisorJob cancels every child still running, including the
        // request collectors and the suspended runStartupTasks.
        importScope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings.
     * Dispatchers.Main.immediate runs a launch made on the main thread inline until its first
     * suspension, so a callback's launch starts at once instead of after a later dispatch.
     */
    private val importScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** The resolved target of a tapped community alert and its chat recipient. */
    private val communityAlert = kotlinx.coroutines.flow.MutableStateFlow<Pair<Int, ChatFriend>?>(null)
    /** Group counterpart of [communityAlert]: the group resolved from a tapped
     *  group alert. */
    private val communityGroupAlert =
        kotlinx.coroutines.flow.MutableStateFlow<CommunityGroupAlert?>(null)

    /**
     * Every registerForActivityResult call here runs before the activity reaches STARTED, as the
     * AndroidX result API requires. Each callback works out which request a result belongs to from
     * a field or from the owner's pending request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published before any collector starts, so currentPlayerActivity() can return this
        // instance while it is neither finishing nor destroyed.
        currentPlayer = WeakReference(this)
        // Both bars are made transparent with the dark style; applySystemBars then sets the icon
        // appearance from lightBars and visibility from immersivePlayer.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // From Android 10 the platform may draw a contrast scrim behind a transparent navigation
        // bar; turning it off keeps the bar fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        applySystemBars()
        val application = application as NelkanoApplication
        val library = application.library()
        val savedGames = application.savedGames()
        val sessions = application.sessions()
        val usageStatistics = application.usageStatistics
        // usageStatistics is nullable, so both the playback observer and the checkpoint loop start
        // only when the application has statistics.
        usageStatistics?.let { statistics -> importScope.launch { observeUsagePlayback(sessions, statistics) } }
        usageStatistics?.let { statistics -> importScope.launch { UsageCheckpointLoop(statistics).run() } }
        val appExtensions = application.extensions()
        val engineRegistry = application.engines()
        val cameraAuthorization = application.cameraAuthorization()
        // With neither moduleCameraRequest nor a pending request the result is dropped; the field
        // is cleared in both cases so the next result falls back to the pending request again.
        val cameraRequester = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            (moduleCameraRequest ?: cameraAuthorization.pendingRequest())?.let { request ->
                cameraAuthorization.answer(request, granted)
            }
            moduleCameraRequest = null
        }
        // The sink remembers each request before launching, so the result callback answers
        // exactly the request that opened the dialog.
        importScope.launch { CameraRequestCollector(cameraAuthorization, this@MainActivity, cameraRequester)() }
        val microphoneAuthorization = application.microphoneAuthorization()
        // Same answer-then-clear flow as the camera callback, using the microphone authorization.
        val microphoneRequester = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            (moduleMicrophoneRequest ?: microphoneAuthorization.pendingRequest())?.let { request ->
                microphoneAuthorization.answer(request, granted)
            }
            moduleMicrophoneRequest = null
        }
        importScope.launch { MicrophoneRequestCollector(microphoneAuthorization, this@MainActivity, microphoneRequester)() }
        // An invite in the launch intent is handled here; onNewIntent handles invites that arrive
        // while the activity is already running.
        launchGbaLocalLinkPrototype(intent)
        // Created with the start time so that shouldDraw can weigh how long startup has taken
        // against presentationReady when deciding to release the first frame.
        val initialPresentation = InitialModulePresentation(SystemClock.elapsedRealtime())
        val splashContent = findViewById<View>(android.R.id.content)!!
        // A pre-draw listener that returns false cancels that drawing pass, so nothing new is
        // drawn until shouldDraw returns true. On that pass the listener removes itself through
        // startupDrawListener and lets the frame draw.
        val initialDrawListener = ViewTreeObserver.OnPreDrawListener {
            val release = initialPresentation.shouldDraw(
                appExtensions.presentationReady.value,
                SystemClock.elapsedRealtime(),
            )
            if (release) {
                Log.i("NelkanoStartup", "presentation released: modules=${appExtensions.startupReady.value}")
                startupDrawListener?.let(splashContent.viewTreeObserver::removeOnPreDrawListener)
                startupDrawListener = null
            }
            release
        }
        // The listener is stored right after it is added, because it reads startupDrawListener to
        // remove itself on the first release.
        splashContent.viewTreeObserver.addOnPreDrawListener(initialDrawListener)
        startupDrawListener = initialDrawListener
        val patches = application.patches()
        // The nullable URI is passed through unchanged, so a cancelled picker reports a null
        // selection to the patch owner.
        val patchPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            patches.selected(it)
        }
        importScope.launch { PatchPickerCollector(patches, patchPicker)() }
        val streaming = application.streaming()
        // The granted flag is forwarded only while streamApproval is set; the field is then
        // cleared so a later result cannot answer the same request twice.
        val streamingPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            streamApproval?.let { streaming.approval.answer(it, granted) }
            streamApproval = null
        }
        // Each request opens a confirmation dialog; without the microphone permission the
        // callback above forwards the user's choice.
        importScope.launch { StreamingRequestCollector(streaming, this@MainActivity, streamingPermission)() }
        val moduleDocuments = application.moduleDocuments()
        // Uses StartActivityForResult so the collector can launch its own intent. Only RESULT_OK
        // passes the returned data URI; any other result code answers the request with null.
        val moduleDocumentPicker = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            (moduleDocumentRequest ?: moduleDocuments.outstandingRequest())?.let { request ->
                moduleDocuments.selected(request, if (result.resultCode == Activity.RESULT_OK) result.data?.data else null)
            }
            moduleDocumentRequest = null
        }
        importScope.launch { ModuleDocumentCollector(moduleDocuments, this@MainActivity, moduleDocumentPicker)() }
        val gamepadProfileFiles = application.gamepads().profileFiles
        // Answers the remembered gamepad request, or the owner's pending one, with the opened URI
        // or with null when cancelled.
        val controllerFilePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            (gamepadFileRequest ?: gamepadProfileFiles.pendingRequest())?.let { gamepadProfileFiles.selected(it, uri) }
            gamepadFileRequest = null
        }
        // The creator makes a new document with the application/json MIME type and reports its URI
        // through the same answer-and-clear path as the picker.
        val controllerFileCreator = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            (gamepadFileRequest ?: gamepadProfileFiles.pendingRequest())?.let { gamepadProfileFiles.selected(it, uri) }
            gamepadFileRequest = null
        }
        importScope.launch { observeGamepadFileRequests(gamepadProfileFiles, controllerFileCreator, controllerFilePicker) }
        val gateway = application.account()
        val community = application.community()
        val notifications = application.communityNotifications
        // Enables the notifications first so that the sync that follows sees the enabled state.
        fun activateNotifications() {
            notifications.enable()
            syncCommunityNotifications()
        }
        val notificationPermission = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) activateNotifications()
        }
        // Three cases. A user who already opted in is sent to the notification settings. On
        // Android 13 or later without POST_NOTIFICATIONS, the permission is requested and the
        // callback activates only on grant. Otherwise, for example on Android 12 where no runtime
        // permission exists, notifications are activated directly.
        val manageCommunityNotifications = {
            if (notifications.optedIn()) {
                startActivity(notifications.settingsIntent())
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                activateNotifications()
            }
        }
        // Handles an alert carried by the launch intent; taps on later alerts arrive through
        // onNewIntent.
        openCommunityAlert(intent)
        // LIBRARY is tri-state: a missing key gives null and a stored key gives its value. GALLERY
        // defaults to false. Each change is written under the view's enum name with apply(), which
        // saves asynchronously.
        val browserViewStore = getSharedPreferences("browser-views", MODE_PRIVATE)
        val browserViews = BrowserViewPreferences(
            if (browserViewStore.contains("LIBRARY")) browserViewStore.getBoolean("LIBRARY", false) else null,
            browserViewStore.getBoolean("GALLERY", false),
        ) { view: BrowserView, enabled: Boolean ->
            browserViewStore.edit().putBoolean(view.name, enabled).apply()
        }
        // A cancelled avatar picker passes null to imageSelected.
        val accountPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            gateway.imageSelected(uri)
        }
        importScope.launch { observeAvatarRequests(gateway, accountPicker) }
        // A cancelled module picker returns null and starts no install job.
        val modulePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importScope.launch { ModulePickerJob(appExtensions, uri)() }
        }
        // Stages the picked system files.
        val systemFiles = application.systemFiles()
        // Cancelling the multi-document picker yields an empty list, which is still passed to
        // importSystemFiles.
        val firmwarePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            importScope.launch { importSystemFiles(uris, systemFiles, this@MainActivity) }
        }
        val rpgRtp = application.rpgRtp()
        // The RTP import starts only when a document was picked.
        val rtpPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importScope.launch { importRtp(rpgRtp, uri, this@MainActivity) }
        }
        // Each picked URI is wrapped as a ResourceRef of its string form; an empty list from a
        // cancelled picker is still passed to requestImport.
        val librariesPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            library.requestImport(uris.map { ResourceRef(it.toString()) })
        }
        // Completes a pending file request with the picked document, or null
        // when the picker was cancelled.
        var pendingFileSelection: CompletableDeferred<Uri?>? = null
        // The deferred is taken and the field cleared before it is completed, so a later
        // requestUserFile call never receives an already completed deferred.
        val openFilePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            pendingFileSelection.also { pendingFileSelection = null }?.complete(uri)
        }
        // runStartupTasks suspends inside repeatOnLifecycle until the activity is destroyed.
        // requestUserFile stores a fresh deferred, opens the picker for any MIME type and suspends
        // until the callback above completes it with a URI or null.
        importScope.launch {
            runStartupTasks(
                extensions = appExtensions,
                activity = this@MainActivity,
                sessions = sessions,
                library = library,
                rpgRtp = rpgRtp,
                savedGames = savedGames,
                engines = engineRegistry,
                community = community,
                manageCommunityNotifications = manageCommunityNotifications,
                librariesPicker = librariesPicker,
                systemPicker = firmwarePicker,
                modulePicker = modulePicker,
                rtpPicker = rtpPicker,
                browserViews = browserViews,
                usageStatistics = usageStatistics,
                requestUserFile = {
                    val selection = CompletableDeferred<Uri?>()
                    pendingFileSelection = selection
                    openFilePicker.launch(arrayOf("*/*"))
                    selection.await()
                },
            )
        }
    }

    /**
     * Shows the app: sets the content (theme, root and the player for a running game) and, while
     * the activity is started, keeps the account refresh, the community chat and a pending native
     * engine installation running. Runs on the main thread from onCreate, so the disk picker below
     * is registered before the activity starts.
     */
    private suspend fun runStartupTasks(
        extensions: AndroidExtensionOwner,
        activity: MainActivity,
        sessions: SessionOwner,
        library: LibraryOwner,
        rpgRtp: RpgRtpLibrary,
        savedGames: SaveLibraryOwner,
        engines: CoreRegistry,
        community: AndroidCommunity,
        manageCommunityNotifications: () -> Unit,
        librariesPicker: ActivityResultLauncher<Array<String>>,
        systemPicker: ActivityResultLauncher<Array<String>>,
        modulePicker: ActivityResultLauncher<Array<String>>,
        rtpPicker: ActivityResultLauncher<Array<String>>,
        browserViews: BrowserViewPreferences,
        usageStatistics: UsageStatistics?,
        requestUserFile: suspend () -> Uri?,
    ) {
        // Shadows the Activity property with the concrete application type for the composition and
        // the lifecycle loops below.
        val application = application as NelkanoApplication
        // A mutable holder shared with NativeMediaReplacer; the picker callback completes
        // whichever deferred it currently holds, and does nothing when it is empty.
        val diskSelection = Ref.ObjectRef<CompletableDeferred<Uri?>?>()
        val diskPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            diskSelection.element?.complete(uri)
        }
        // Created once per call and seeded with the session state at that moment and the known
        // system names; later updates come from CollectSessionStateTask.
        val playerSession = PlayerSessionUiState(sessions.state.value, GameSystems.names.keys)
        val performance = AndroidPlayerPerformance(activity)
        // Everything read inside this block is collected as Compose state, so a change in any of
        // these flows recomposes the parts that read it.
        setContent {
            NelkanoTheme(extensions) {
                val libraryState = library.state.collectAsState()
                val saves by savedGames.state.collectAsState()
                val session by sessions.state.collectAsState()
                val statuses by extensions.state.collectAsState()
                val review by extensions.review.collectAsState()
                val deletion by extensions.deletionReview.collectAsState()
                val modulePanel by extensions.panel.collectAsState()
                val moduleMessage by extensions.message.collectAsState()
                val rtpState by rpgRtp.state.collectAsState()
                val moduleUpdates by application.moduleUpdates().state.collectAsState()
                // null when the application has no usage statistics, and passed as such to
                // NelkanoApp.
                val usageState = usageStatistics?.state?.collectAsState()?.value
                // The build decides whether the Steam library, account row and client dialog are shown.
                val steam = if (BuildConfig.STEAM_UI_ENABLED) steamUi() else null
                // Non-null only while the session is Active; its presence decides the bar style
                // and whether a movie or prompt can appear.
                val active = session as? SessionState.Active
                val sharedConsole = application.sharedConsole()
                val spectator = application.spectator()
                val controller = sharedConsole.controller.collectAsState()
                val spectatorState by spectator.presentation.collectAsState()
                val chatState by community.chat.state.collectAsState()
                val groupsState by community.groups.state.collectAsState()
                // Each LaunchedEffect restarts when its key changes and cancels the previous run.
                // For example, a new importRevision cancels the running LibraryImportTask and
                // starts another.
                LaunchedEffect(controller.value.visible) { ClearGamepadsTask(application.gamepads(), controller).run() }
                LaunchedEffect(libraryState.value.importRevision) { LibraryImportTask(extensions, libraryState).run() }
                LaunchedEffect(libraryState.value.games) { RefreshLibraryTask(extensions, savedGames, libraryState).run() }
                // playerSession is created once per runStartupTasks call, so this collection
                // starts once and runs for as long as the composition lasts.
                LaunchedEffect(playerSession) { CollectSessionStateTask(sessions, playerSession).run() }
                // Light themes (background brighter than text) get dark bar icons.
                val lightChrome = NelkanoColors.background.luminance() > NelkanoColors.text.luminance()
                // Keyed on both values, so starting or ending a session and switching between
                // light and dark chrome each rerun the task.
                LaunchedEffect(active != null, lightChrome) { ApplySystemBarsTask(activity, active != null, lightChrome).run() }
                // A movie the running game asks for plays over the player; its end or skip is answered to the game.
                val movie = active?.frame?.movie
                // Remembered per movie id, so a new dialog is built only when the id changes. Its
                // end is answered with 1 when the movie played and 0 when it was skipped, launched
                // in importScope so the answer is not tied to the composition.
                val movieHost = remember(movie?.id) { movie?.let { RuntimeMovieDialog(activity, it) { played -> importScope.launch { sessions.answer(RuntimeAnswer(it.id, "movie", if (played) 1 else 0)) } } } }
                // Disposes the previous dialog whenever movieHost changes, including to null when
                // the movie ends.
                DisposableEffect(movieHost) { MovieDialogDisposable(movieHost) }
                // Reruns when the dialog changes or the session's paused state or volume changes,
                // so the movie follows the player's pause and volume.
                LaunchedEffect(movieHost, active?.paused, active?.volume) { refreshMovieDialog(movieHost, active) }
                // A question the running game asks (text input, a choice) is answered from its dialog.
                active?.frame?.prompt?.let { prompt -> RuntimePromptDialog(active.session, prompt, active.message) { answer -> importScope.launch { sessions.answer(answer) } } }
                // Composed only when the build enables the Steam UI; otherwise steam is null and
                // nothing is drawn.
                steam?.dialog?.invoke()
                // These locals reach every screen under NelkanoApp. The badge counts add unread
                // incoming direct messages to unread group messages, so three unread direct and
                // two unread group messages show five.
                CompositionLocalProvider(
                    LocalGamepadUiEvents provides application.gamepads().navigation,
                    LocalGamepadKeyMapping provides application.gamepads()::uiKeyCode,
                    // A dialog's window hands the pad to the player's handling first, so a capture waiting there gets its key.
                    LocalAndroidGamepadInputPriority provides AndroidGamepadInputPriority(application.gamepads()::key, application.gamepads()::motion),
                    // Comunidad's badges: unread direct and group messages, and the group invitations
                    // waiting for an answer (friend requests are accepted at once).
                    LocalSocialNotificationCounts provides SocialNotificationCounts(
                        messages = chatState.messages.count { !it.outgoing && !it.read } + groupsState.messages.count { !it.read },
                        requests = groupsState.invitations.size,
                    ),
                ) {
                    // The trailing lambda receives the current active session and draws the
                    // player; each player callback launches in importScope and targets
                    // current.session.
                    NelkanoApp(
                        extensions = extensions,
                        library = libraryState.value,
                        saves = saves,
                        session = session,
                        gallery = savedGames.gallery,
                        community = community,
                        appUpdates = application.appUpdates(),
                        moduleUpdates = moduleUpdates,
                        moduleCatalog = application.moduleCatalog(),
                        moduleStatuses = statuses,
                        review = review,
                        rtpState = rtpState,
                        usageState = usageState,
                        browserViews = browserViews,
                        steamLibrary = steam?.library,
                        steamSettings = steam?.settings,
                        onImport = { librariesPicker.launch(arrayOf("*/*")) },
                        onImportSystemFiles = { systemPicker.launch(arrayOf("*/*")) },
                        onImportRpgRtp = { rtpPicker.launch(arrayOf("application/zip", "application/octet-stream")) },
                        onCancelImport = CancelImportAction(library),
                        onPlay = { game -> importScope.launch { sessions.open(game) } },
                        onOpenSave = { save -> importScope.launch { sessions.openSaved(save.game, save.slot, save.binding) } },
                        engineChoices = coresFor(engines),
                        enginePreference = engines::preference,
                        onSelectEngine = { game, engine -> selectGame(engines, game, engine) },
                        onRenameGame = { game, name -> GameRenameAndRefresh(savedGames, library, extensions)(game, name) },
                        onApproveReview = { approveExtension(extensions) },
                        onDismissReview = extensions::dismissReview,
                        deletion = deletion,
                        onApproveDeletion = { ApproveDeletionTask(extensions).run() },
                        onDismissDeletion = extensions::dismissDeletion,
                        onCloseSession = { importScope.launch { sessions.close() } },
                        onDismissModuleUpdates = application.moduleUpdates()::dismiss,
                        onCommunityAccount = { profile -> CommunityAccountOpener(extensions, profile)() },
                        onUsageStatisticsChoice = usageStatistics?.let { it::choose },
                        onModuleOperation = { id, action, remove -> runExtensionOperation(extensions, id, action, remove) },
                        onDeleteSave = { id -> ClosedSessionRefresh(sessions, extensions, savedGames)(listOf(id)) },
                        onDeleteSaves = { ids -> deleteSaves(savedGames, ids) },
                        modulePanel = modulePanel,
                        moduleMessage = moduleMessage,
                        onInstallModule = { modulePicker.launch(arrayOf("*/*")) },
                        onModulePanelAction = { action, payload -> handlePanelAction(extensions, action, payload) },
                        onDismissModulePanel = { importScope.launch { extensions.closePanel() } },
                        communityAlert = communityAlert.collectAsState().value,
                        communityGroupAlert = communityGroupAlert.collectAsState().value,
                        onCommunityAlertHandled = { communityAlert.value = null; communityGroupAlert.value = null },
                        onCommunityNotifications = manageCommunityNotifications,
                    ) { current ->
                        CompositionLocalProvider(
                            LocalPlayerPerformanceSource provides performance,
                            LocalPlayerSpeedState provides playerSession.speed,
                            LocalPlayerBitmapState provides playerSession.bitmap,
                        ) {
                            // While the shared console controller is visible it replaces
                            // PlayerScreen; both branches share the performance, speed and bitmap
                            // locals provided above.
                            if (controller.value.visible) SharedConsoleController(
                                active = current,
                                controller = controller.value,
                                state = spectatorState,
                                spectator = spectator,
                                extensions = extensions,
                                onKey = consoleKeyHandler(sharedConsole),
                                onDisconnect = consoleCloseHandler(sharedConsole),
                            ) else PlayerScreen(
                                state = playerSession.state.value,
                                extensions = extensions,
                                onAction = { button -> importScope.launch { extensions.invoke(button) } },
                                onExit = { importScope.launch { sessions.close() } },
                                onPause = { paused ->
                                    importScope.launch { sessions.operate(current.session, if (paused) PlayerOperation.PAUSE else PlayerOperation.RESUME, 0) }
                                },
                                onKey = { key, down -> importScope.launch { sessions.input(current.session, key, down) } },
                                onSave = { slot -> importScope.launch { sessions.operate(current.session, PlayerOperation.SAVE, slot) } },
                                onLoad = { slot -> importScope.launch { sessions.operate(current.session, PlayerOperation.LOAD, slot) } },
                                onTouch = { x, y, down -> importScope.launch { sessions.touch(x, y, down) } },
                                onReset = { importScope.launch { sessions.operate(current.session, PlayerOperation.RESET, 0) } },
                                onVolume = { volume -> importScope.launch { sessions.setVolume(volume) } },
                                onPresentation = { operation, value -> importScope.launch { sessions.operate(current.session, operation, value) } },
                                surfaceRenderer = { reference, modifier -> SurfaceViewHost(reference, modifier) },
                                onEngineOption = { name, value -> importScope.launch { configureCurrentEngine(current, name, value) } },
                                // Kept across frames: the controls overlay starts a new touch context (releasing held buttons) when the handler changes.
                                onTouchControl = remember(sessions) { touchControlHandler(sessions) },
                                onListMedia = NativeMediaLister(sessions)::invoke,
                                onChangeMedia = NativeMediaChanger(sessions)::invoke,
                                onReplaceMedia = NativeMediaReplacer(diskSelection, diskPicker, sessions, activity)::invoke,
                            )
                        }
                    }
                }
                // Composed after NelkanoApp inside the theme, so the spectator overlay sits above
                // the app and player.
                SpectatorOverlay(spectator, extensions, controllerOpen = controller.value.visible)
            }
        }
        // Each time the activity reaches STARTED the three loops launch, and they are cancelled
        // when it drops below STARTED. repeatOnLifecycle returns only when the lifecycle is
        // destroyed.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch { refreshAccountLoop(application, activity) }
            launch { runChatInForeground(application) }
            launch { resumeNativeInstallation(application) }
        }
    }

    /** Pushes the community notification state to the application off the main thread. */
    internal fun syncCommunityNotifications() {
        val application = application as NelkanoApplication
        importScope.launch(Dispatchers.IO) { application.refreshCommunityNotifications() }
    }

    /**
     * Touchscreen down, pointer-down and move events switch the player's input mode to touch
     * before normal dispatch; every event is still passed to the framework.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN) &&
            event.actionMasked in listOf(
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_MOVE,
            )
        ) {
            (application as NelkanoApplication).gamepads().playerInputMode.touchInput()
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Runs the same two handlers as onCreate for intents delivered to the already running
     * activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        launchGbaLocalLinkPrototype(intent)
        openCommunityAlert(intent)
    }

    /** Resolves a tapped community alert: a group alert opens the group's
     *  conversation, any other alert resolves its chat recipient. The account
     *  is refreshed before routing; a failure shows a toast. */
    private fun openCommunityAlert(intent: Intent) {
        // Precedence is group alert, then direct alert, then the generic alert; with none of the
        // three the method returns before touching the intent.
        val groupAlert = CommunityNotifications.groupAlertFrom(intent)
        val directAlert = CommunityNotifications.directAlertFrom(intent)
        val alert = groupAlert ?: directAlert ?: CommunityNotifications.alertFrom(intent) ?: return
        intent.data = null
        // Cancels any resolution still running, so a quick second tap replaces the first.
        communityAlertJob?.cancel()
        communityAlertJob = importScope.launch {
            val application = application as NelkanoApplication
            val community = application.community()
            try {
                community.refreshAccount()
                // The account is refreshed first. Group alerts go to resolveGroupAlert; any other
                // alert goes to resolvePushAlert with a flag that is true only for a direct alert.
                if (groupAlert != null) communityGroupAlert.value = community.resolveGroupAlert(alert)
                else communityAlert.value = community.resolvePushAlert(alert, directAlert != null)
            } catch (failure: CancellationException) {
                // Cancellation, for example from a newer tap or onDestroy, is rethrown so the job
                // ends quietly instead of falling into the toast below.
                throw failure
            } catch (_: Exception) {
                android.widget.Toast.makeText(
                    this@MainActivity,
                    R.string.community_notification_unavailable,
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * The prepare extra wins when both keys are present. Both extras are removed before
     * validation, so even a rejected invite is consumed. Only 32 to 64 lowercase hex characters
     * pass: a 40-character lowercase value is accepted, but the same value in uppercase is
     * dropped.
     */
    private fun launchGbaLocalLinkPrototype(intent: Intent) {
        val target = if (intent.hasExtra("nelkano.gbaLocalLinkPrototypePrepare")) {
            "nelkano.gbaLocalLinkPrototypePrepare"
        } else "nelkano.gbaLocalLinkPrototype"
        val invite = intent.getStringExtra(target) ?: return
        intent.removeExtra("nelkano.gbaLocalLinkPrototype")
        intent.removeExtra("nelkano.gbaLocalLinkPrototypePrepare")
        if (!invite.matches(Regex("[a-f0-9]{32,64}"))) return
        val prepareOnly = target.endsWith("Prepare")
        val application = application as NelkanoApplication
        val activity = this
        importScope.launch {
            activity.launchGbaLocalLinkPrototype(application, prepareOnly, invite)
        }
    }

    /**
     * Dispatch order: back from a virtual source goes to the system, non-gamepad keys reach a
     * focused in-game keyboard, then the hub, the UI router and finally the framework.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from a virtual hard key or a virtual device is left to the system.
            val virtualHardKey = (event.flags and android.view.KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0
            val virtualDevice = event.device?.isVirtual == true
            if (virtualHardKey || virtualDevice) return super.dispatchKeyEvent(event)
        }

        // While the in-game keyboard has focus, only gamepad keys go to the
        // controller handling below.
        if (
            currentFocus?.tag == "nelkano-game-keyboard" &&
            !event.isFromSource(InputDevice.SOURCE_GAMEPAD)
        ) return super.dispatchKeyEvent(event)
        // The player's gamepad handling takes precedence over UI navigation.
        val hub = (application as NelkanoApplication).gamepads()
        // The hub observes every key that reaches this point, whether or not it ends up consuming
        // it.
        hub.observeControllerInput(event)
        // When the player consumes a key, the UI router is reset so that a partial navigation
        // gesture does not carry over.
        if (hub.key(event)) { gamepadUi.reset(); return true }
        if (gamepadUi.key(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Generic motion such as sticks and triggers follows the same hub-then-router order as keys,
     * without the back-key or keyboard checks.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val hub = (application as NelkanoApplication).gamepads()
        hub.observeControllerInput(event)
        if (hub.motion(event)) { gamepadUi.reset(); return true }
        if (gamepadUi.motion(event)) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onStart() {
        super.onStart()
        (application as NelkanoApplication).spectator().foreground(true)
        val application = application as NelkanoApplication
        // The identity hash of this instance acts as the token; onStop passes the same value to
        // pauseRecovery, and a recreated activity gets a new one.
        val token = System.identityHashCode(this)
        importScope.launch { application.extensions().resumeEnabled(token) }
    }

    /** The core camera follows the activity's foreground state. */
    override fun onResume() {
        // appUpdates() and moduleUpdates() may return null, in which case they are skipped. Both
        // jobs are cancelled before being replaced, so repeated resumes never leave two chat
        // observers or refreshes running.
        super.onResume()
        (application as NelkanoApplication).coreCameraForeground(true)
        val application = application as NelkanoApplication
        importScope.launch { application.syncAfterResume() }
        application.usageStatistics?.setForeground(true)
        application.appUpdates()?.check()
        application.moduleUpdates()?.setForeground(true)
        accountRefreshJob?.cancel()
        communityChatJob?.cancel()
        communityChatJob = importScope.launch { application.community().observeChats() }
        accountRefreshJob = importScope.launch { application.community().refreshAccount() }
    }

    /**
     * Reverses onResume: statistics, camera and module updates leave the foreground, and both
     * community jobs are cancelled and cleared.
     */
    override fun onPause() {
        val application = application as NelkanoApplication
        application.usageStatistics?.setForeground(false)
        application.coreCameraForeground(false)
        accountRefreshJob?.cancel()
        accountRefreshJob = null
        communityChatJob?.cancel()
        communityChatJob = null
        application.moduleUpdates()?.setForeground(false)
        super.onPause()
    }

    override fun onStop() {
        // Only a real stop pauses the session; a configuration change recreates the activity.
        if (!isChangingConfigurations) {
            val application = application as NelkanoApplication
            val token = System.identityHashCode(this)
            importScope.launch {
                // Only when pauseRecovery returns true are the spectator backgrounded, a session
                // pause requested and streaming moved to the background.
                if (application.extensions().pauseRecovery(token)) {
                    application.spectator().foreground(false)
                    application.sessions().requestPause(true)
                    application.streaming().background()
                }
            }
        }
        // Resetting the router, releasing console buttons and clearing the gamepads runs on every
        // stop, including configuration changes.
        gamepadUi.reset()
        // Key-up events may not arrive once the activity is stopped, so held buttons are released.
        (application as NelkanoApplication).sharedConsole().releaseButtons()
        (application as NelkanoApplication).gamepads().clear()
        super.onStop()
    }

    /**
     * The hub learns about window focus. Gaining focus reapplies the system bars; losing it resets
     * the router and releases held console buttons.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        (application as NelkanoApplication).gamepads().windowFocused = hasFocus
        if (hasFocus) applySystemBars() else {
            gamepadUi.reset()
            (application as NelkanoApplication).sharedConsole().releaseButtons()
        }
    }

    /** System-bar visibility and icon tinting in one place: [immersivePlayer]
     *  hides the bars, [lightBars] selects light bar icons. */
    internal fun applySystemBars() {
        // The controller acts on this activity's window and decor view; the settings below are
        // applied on every call.
        val controller = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
        // While the bars are hidden, a swipe from the edge shows them temporarily without leaving
        // the hidden state.
        controller.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // true requests the light bar appearance, which the platform draws with dark icons; both
        // bars always share the same value.
        controller.isAppearanceLightStatusBars = lightBars
        controller.isAppearanceLightNavigationBars = lightBars
        // immersivePlayer decides between hiding and showing both status and navigation bars
        // together.
        if (immersivePlayer) {
            controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        }
    }

    companion object {
        /**
         * A WeakReference, so the companion object never keeps a destroyed activity in memory.
         */
        private var currentPlayer = WeakReference<MainActivity>(null)
        /**
         * Returns null when the reference has been cleared or the activity is finishing or
         * destroyed.
         */
        internal fun currentPlayerActivity(): MainActivity? =
            currentPlayer.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
    }

    /**
     * Groups the settings state, the library state and the client dialog so NelkanoApp receives
     * the Steam UI as one nullable value.
     */
    internal class SteamUi(val settings: SteamSettingsUi, val library: SteamLibraryUi, val dialog: @Composable () -> Unit)

    /** Entry-local observation and grouped action bindings for Steam settings,
     *  library, client prompts, and downloads. */
    @Composable
    internal fun steamUi(): SteamUi {
        /**
         * Must be called from composition. It builds new state objects on each recomposition,
         * while each callback is remembered per owner so its identity stays the same across
         * frames.
         */
        val application = application as NelkanoApplication
        val settingsState by application.steamSignIn.state.collectAsState()
        val library = application.steamLibrary
        val libraryState by library.state.collectAsState()
        val steamClient = application.steamClient
        val downloader = application.steamDownloads
        val clientState by steamClient.state.collectAsState()
        // Blocks screenshots while a Steam client prompt is open.
        val secure = clientState.prompt != SteamClientPrompt.CLOSED
        DisposableEffect(secure) {
            // The flag is added only when a prompt is open and the window is not already secure,
            // so onDispose clears only a flag this effect added itself. A window that was already
            // secure stays secure after the prompt closes.
            val enabled = secure && (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) == 0
            if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            onDispose {
                if (enabled) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        /**
         * disconnect pauses downloads first, then disconnects the client and the library.
         */
        val settings = SteamSettingsUi(
            account = settingsState,
            connect = remember(steamClient) { SteamClientOpen(steamClient) },
            disconnect = {
                downloader.pause()
                steamClient.disconnect()
                library.disconnect()
            },
            connected = clientState.connected,
        )
        /**
         * connected is true exactly when the signed-in account has a steamId.
         */
        val libraryUi = SteamLibraryUi(
            connected = settingsState.steamId != null,
            state = libraryState,
            load = remember(library) { SteamLibraryLoad(library) },
            showLibrary = clientState.showLibrary,
            consumeShowLibrary = remember(steamClient) { SteamClientConsumeLibrary(steamClient) },
            account = settingsState.steamId,
            downloadStatus = remember(downloader) { SteamDownloadStatus(downloader) },
            download = remember(downloader) { SteamDownloadStart(downloader) },
            pause = remember(downloader) { SteamDownloadPause(downloader) },
        )
        val dialog = @Composable {
            // english is true only when the default locale's language is "en"; each action is
            // remembered per client.
            SteamClientDialog(
                state = clientState,
                english = Locale.getDefault().language == "en",
                signIn = remember(steamClient) { SteamClientSignIn(steamClient) },
                submitCode = remember(steamClient) { SteamClientSubmitCode(steamClient) },
                retry = remember(steamClient) { SteamClientRetry(steamClient) },
                close = remember(steamClient) { SteamClientCancel(steamClient) },
            )
        }
        /**
         * The dialog lambda captures clientState from this composition, so it shows the state as
         * of the current recomposition.
         */
        return SteamUi(settings, libraryUi, dialog)
    }
}
