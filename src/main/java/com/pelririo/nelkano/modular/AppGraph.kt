/*
 * Builds the app's object graph in one constructor: platform gateways, library and save owners,
 * the session owner, engine registries and feature operations are created as properties and wired
 * together through lambdas and method references. All coroutines run on one supervisor scope bound
 * to the main dispatcher. Game data flows from AndroidGameResources and AndroidGameLibrary into
 * LibraryOwner, SaveLibraryOwner and SessionOwner, and most feature operations take the
 * SessionOwner as their shared state. Library loading and session persistence both wait on
 * transferReady, which settles only after pending transfers have been recovered. Property
 * initializers run top to bottom, so a property may read only earlier ones directly; later ones
 * are reached through lambdas or lazy blocks that run after construction.
 */
package com.pelririo.nelkano.modular

import android.content.Context
import com.pelririo.nelkano.adapters.cores.AndroidCoreFactory
import com.pelririo.nelkano.adapters.cores.AndroidNativeEngineConnector
import com.pelririo.nelkano.adapters.cores.AndroidRuntimeViews
import com.pelririo.nelkano.adapters.cores.CoreReportLabels
import com.pelririo.nelkano.adapters.cores.GbaLocalLinkPrototypeFactory
import com.pelririo.nelkano.adapters.cores.NativeEngineOpenContext
import com.pelririo.nelkano.adapters.cores.NativeEngineResource
import com.pelririo.nelkano.adapters.cores.NativeSystemFiles
import com.pelririo.nelkano.adapters.cores.RgssRtpResources
import com.pelririo.nelkano.adapters.cores.nativeEngineContent
import com.pelririo.nelkano.adapters.cores.installedNativeEngineEndpoint
import com.pelririo.nelkano.adapters.cores.nativeEngineRuntimeResources
import com.pelririo.nelkano.application.AppUpdateOwner
import com.pelririo.nelkano.application.ApplicationOperationHandler
import com.pelririo.nelkano.application.ApplicationOperationPipeline
import com.pelririo.nelkano.application.AutoSaveOwner
import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.application.FileCorePreferences
import com.pelririo.nelkano.application.GameResourcePacks
import com.pelririo.nelkano.application.GbaLocalLinkPrototypeLaunch
import com.pelririo.nelkano.application.LibraryOwner
import com.pelririo.nelkano.application.ModuleAudioOperations
import com.pelririo.nelkano.application.ModuleBatteryStorage
import com.pelririo.nelkano.application.ModuleCameraOperations
import com.pelririo.nelkano.application.ModuleCatalogOwner
import com.pelririo.nelkano.application.ModuleSavePolicy
import com.pelririo.nelkano.application.ModuleUpdatesOwner
import com.pelririo.nelkano.application.NativeEngineGameImport
import com.pelririo.nelkano.application.ResourcePackCoreFactory
import com.pelririo.nelkano.application.RpgRtpLibrary
import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.application.SessionAudioMixOperations
import com.pelririo.nelkano.application.SessionCameraCaptureOwner
import com.pelririo.nelkano.application.SessionGraphicsOperations
import com.pelririo.nelkano.application.SessionMediaOperations
import com.pelririo.nelkano.application.SessionMediaTransport
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionPcmTransport
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.SessionTimelineOperations
import com.pelririo.nelkano.application.SystemRegistry
import com.pelririo.nelkano.application.validateExternalGame
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.SystemAvailability
import com.pelririo.nelkano.extensions.ExtensionDataSnapshots
import com.pelririo.nelkano.extensions.FriendCableRendezvous
import com.pelririo.nelkano.extensions.FriendLinkOperations
import com.pelririo.nelkano.extensions.GameModFeaturePorts
import com.pelririo.nelkano.extensions.GameModOperations
import com.pelririo.nelkano.extensions.GameRuntimeOperations
import com.pelririo.nelkano.extensions.HttpModuleCatalogGateway
import com.pelririo.nelkano.extensions.ModulePackageDownloader
import com.pelririo.nelkano.extensions.NativeEngineFiles
import com.pelririo.nelkano.extensions.NativeEngineModules
import com.pelririo.nelkano.extensions.NativeEngineOperations
import com.pelririo.nelkano.extensions.NativeModuleCatalogInstaller
import com.pelririo.nelkano.extensions.OnlineRelayDiagnostics
import com.pelririo.nelkano.extensions.OnlineRelayOperations
import com.pelririo.nelkano.extensions.Ps1NetplayOperations
import com.pelririo.nelkano.extensions.SharedConsoleOperations
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner
import com.pelririo.nelkano.extensions.runtime.android.AndroidTaskWakeup
import com.pelririo.nelkano.platform.android.AndroidAccountGateway
import com.pelririo.nelkano.platform.android.AndroidAppUpdates
import com.pelririo.nelkano.platform.android.AndroidAudioPreferences
import com.pelririo.nelkano.platform.android.AndroidCableDataPeerFactory
import com.pelririo.nelkano.platform.android.AndroidCameraAuthorization
import com.pelririo.nelkano.platform.android.AndroidCameraPlatform
import com.pelririo.nelkano.platform.android.AndroidCommunity
import com.pelririo.nelkano.platform.android.AndroidGameDeletion
import com.pelririo.nelkano.platform.android.AndroidGameImporter
import com.pelririo.nelkano.platform.android.AndroidGameLibrary
import com.pelririo.nelkano.platform.android.AndroidGameResources
import com.pelririo.nelkano.platform.android.AndroidGameTransferStore
import com.pelririo.nelkano.platform.android.AndroidGamepadOperations
import com.pelririo.nelkano.platform.android.AndroidMicrophoneAuthorization
import com.pelririo.nelkano.platform.android.AndroidMicrophonePlatform
import com.pelririo.nelkano.platform.android.AndroidModuleDocuments
import com.pelririo.nelkano.platform.android.AndroidModuleSecretStore
import com.pelririo.nelkano.platform.android.AndroidNativeEngineInstaller
import com.pelririo.nelkano.platform.android.AndroidPatchOperations
import com.pelririo.nelkano.platform.android.AndroidPcmAudio
import com.pelririo.nelkano.platform.android.AndroidReportOperations
import com.pelririo.nelkano.platform.android.AndroidRpgRtpSource
import com.pelririo.nelkano.platform.android.AndroidSecondScreenOperations
import com.pelririo.nelkano.platform.android.AndroidSessionGraphicsPlatform
import com.pelririo.nelkano.platform.android.AndroidSessionMediaAudio
import com.pelririo.nelkano.platform.android.AndroidSessionMediaPlatform
import com.pelririo.nelkano.platform.android.AndroidStreamingOperations
import com.pelririo.nelkano.platform.android.AndroidSystemFiles
import com.pelririo.nelkano.platform.android.androidSpectatorOperations
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds every long-lived service for one Android context; backgroundOnly is forwarded to the
 * engine installer, as its inverse, and to the extension owner, which changes how those two start.
 */
internal class AppGraph(context: Context, backgroundOnly: Boolean = false) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * Main.immediate runs launched work straight away when the caller is already on the main
     * thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val moduleDocuments = AndroidModuleDocuments(context)
    val microphoneAuthorization = AndroidMicrophoneAuthorization(context)
    val cameraAuthorization = AndroidCameraAuthorization(context)
    val account = AndroidAccountGateway(context)
    /**
     * Lazy because repository and resources are declared further down; the bound references are
     * taken only on first use, after construction has set both.
     */
    val community by lazy { AndroidCommunity(context, account, repository::find, resources::path) }
    private val resources = AndroidGameResources(context, documents = moduleDocuments)
    internal val engineSystems = SystemRegistry(SystemAvailability.ANDROID)
    /**
     * The systems lambda reads engineSystems on each call rather than once, so systems that
     * engines register later are seen by the library and the importer below.
     */
    private val repository: AndroidGameLibrary = AndroidGameLibrary(context, resources) { engineSystems.getSystems() }
    private val importer: AndroidGameImporter = AndroidGameImporter(context, repository) { engineSystems.getSystems() }
    val systemFiles = AndroidSystemFiles(context, NativeSystemFiles::validate)
    private val applicationOperations = ApplicationOperationPipeline()
    val library = LibraryOwner(repository, importer, scope, applicationOperations)
    val savedGames = SaveLibraryOwner(repository, resources)
    /**
     * Completed by the transfer recovery coroutine further down, either normally or with its
     * failure; anything awaiting it waits until pending transfers are recovered.
     */
    internal val transferReady = CompletableDeferred<Unit>()
    /**
     * Runs on IO and suspends until transfer recovery has finished. If recovery failed, await
     * rethrows that failure and neither refresh runs. Saves are refreshed against the game list
     * the library refresh just loaded.
     */
    private val initialLibrary = scope.launch(Dispatchers.IO) {
        transferReady.await()
        library.refresh()
        savedGames.refresh(library.state.value.games)
    }
    private val audioPreferences = AndroidAudioPreferences(context)
    /**
     * Both transports start from the same stored volume value.
     */
    private val pcmTransport = SessionPcmTransport(audioPreferences.volume())
    private val mediaTransport = SessionMediaTransport(audioPreferences.volume())
    private val extensionSnapshots = ExtensionDataSnapshots(repository, resources)
    private val moduleSaves = ModuleSavePolicy()
    private val moduleBattery = ModuleBatteryStorage(resources, moduleSaves)
    private val rtpSource = AndroidRpgRtpSource(context)
    /**
     * Stores runtime packages under filesDir/rpgmaker-rtp; the third lambda reads sessions,
     * declared later, only when called, so changes to the packages go through withClosedSession.
     */
    val rpgRtp: RpgRtpLibrary = RpgRtpLibrary(
        File(context.filesDir, "rpgmaker-rtp"),
        { rtpSource.open(it) },
        { operation -> sessions.withClosedSession(operation) },
    )
    /**
     * Pack files live under resource-packs while game content lives under games; the lookup turns
     * a string id into the game and its content file.
     */
    internal val resourcePacks: GameResourcePacks = GameResourcePacks(
        File(context.filesDir, "resource-packs"),
        File(context.filesDir, "games"),
        { gameId ->
            val game = repository.find(GameId(gameId)) ?: error("game-not-found")
            game to File(resources.path(game.content))
        },
        { operation -> sessions.withClosedSession(operation) },
    )
    internal val prototypeFactory: GbaLocalLinkPrototypeFactory = GbaLocalLinkPrototypeFactory(
        AndroidCoreFactory(
            resources::rom,
            resources::path,
            resources::directory,
            moduleBattery,
            resources::keysDirectory,
            context,
            {
                // Each session takes its own lease on the runtime packages; passing lease::close
                // hands the release to RgssRtpResources, so the lease ends when those resources
                // are closed.
                val lease = rpgRtp.acquireForSession()
                RgssRtpResources(lease.roots, lease::close)
            },
        ),
        { File(context.getExternalFilesDir(null) ?: context.filesDir, "qa/gba-local-link") },
    )
    private val engineFiles = NativeEngineFiles(File(context.filesDir, "engine-config"), moduleDocuments, context.filesDir)
    /**
     * The resources lambda ignores its third argument and builds the open context in a fixed
     * order: game content first, then per-engine files for this game, then the engine's own
     * runtime resources.
     */
    private val engineConnector = AndroidNativeEngineConnector(
        context = context,
        endpoint = ::installedNativeEngineEndpoint,
        resources = { engine, game, _ ->
            val content = nativeEngineContent(File(resources.path(game.content)))
            val files = engineFiles.resources(engine, game.id)
            NativeEngineOpenContext(
                resources = content +
                    files.map { NativeEngineResource(it.id, File(it.content.value)) } +
                    nativeEngineRuntimeResources(engine),
                dataDirectory = engineFiles.workspace(engine, game.id),
                options = engineFiles.options(engine),
            )
        },
        hostService = "com.pelririo.nelkano.platform.android.InProcessNativeEngineService",
    )
    /**
     * Joins the built-in core factory and the native connector into one registry, with engine
     * choices kept in engine-preferences.json and systems published into engineSystems.
     */
    val engines = CoreRegistry(
        builtin = ResourcePackCoreFactory(prototypeFactory, resourcePacks),
        connector = engineConnector,
        preferences = FileCorePreferences(File(context.filesDir, "engine-preferences.json")),
        systems = engineSystems,
    )
    /**
     * persistenceReady suspends until transfer recovery finishes, so session persistence cannot
     * start on a store that is still being recovered; also hands the session state to the library
     * so play time is tracked.
     */
    val sessions: SessionOwner = SessionOwner(
        engines = engines,
        resources = resources,
        libraryScope = scope,
        initialVolume = audioPreferences.volume(),
        saveVolume = audioPreferences::saveVolume,
        pcmTransport = pcmTransport,
        mediaTransport = mediaTransport,
        moduleSaves = moduleSaves,
        played = library::recordPlayed,
        persistenceReady = { transferReady.await() },
        operations = applicationOperations,
        openGame = { gameId -> repository.find(gameId) },
    ).also { library.trackPlayTime(it.state) }
    /**
     * After an engine-driven import both the game list and the saves are refreshed, since the new
     * game can bring saves with it.
     */
    private val engineGameImport = NativeEngineGameImport(importer, moduleDocuments) {
        library.refresh()
        savedGames.refresh()
    }
    /**
     * The target string must match the one given to NativeEngineModules below, since both pick
     * artifacts for the same device ABI.
     */
    val engineOperations = NativeEngineOperations(
        registry = engines,
        sessions = sessions,
        files = engineFiles,
        findGame = { gameId -> repository.find(GameId(gameId)) },
        target = "android-arm64-v8a",
        importGame = engineGameImport::import,
    )
    val engineInstaller = AndroidNativeEngineInstaller(context, initialize = !backgroundOnly)
    /**
     * preparePlatform uses &&, so connector verification runs only when the installer reports the
     * engine prepared. closeOwner first closes a session run by that engine, then releases the
     * engine's operation state.
     */
    private val nativeArtifacts = NativeEngineModules(
        target = "android-arm64-v8a",
        root = File(context.filesDir, "native-engines"),
        registry = engines,
        preparePlatform = { engine, network ->
            engineInstaller.prepare(engine, network) && engineConnector.verify(engine)
        },
        closeOwner = { engineId ->
            sessions.closeIfEngineOwner(engineId)
            engineOperations.release(engineId)
        },
    )
    /**
     * Prepares and stages the local link prototype through prototypeFactory, and starts the launch
     * through the shared session owner.
     */
    val gbaLocalLinkPrototype = GbaLocalLinkPrototypeLaunch(
        sessions = sessions,
        prepare = { config -> prototypeFactory.prepare(config) },
        scope = scope,
        staging = { nonce -> prototypeFactory.stage(nonce) },
    )
    private val pcmAudio = AndroidPcmAudio(pcmTransport)
    /**
     * The idle predicate is evaluated on each call, so updates see the session state at that
     * moment; the clock is passed as a function so timing reads the current time.
     */
    val appUpdates = AppUpdateOwner(
        AndroidAppUpdates(context, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE.toLong(), BuildConfig.DEV_UPDATE_ORIGIN),
        scope,
        { sessions.state.value is SessionState.Idle },
        System::currentTimeMillis,
    )
    private val mediaAudio = AndroidSessionMediaAudio(mediaTransport)
    val streaming = AndroidStreamingOperations(context, sessions, account, scope)
    val sharedConsole = SharedConsoleOperations(sessions, scope) { resources.digest(it.content) }
    /**
     * The trailing predicate accepts a spectator only when the shared console presentation is
     * visible and its feed has both the requested room id and host uid; feed is copied to a local
     * so the null check smart-casts.
     */
    val spectator = androidSpectatorOperations(
        context,
        sessions,
        account,
        streaming,
        scope,
    ) { room, hostUid ->
        val presentation = sharedConsole.controller.value
        val feed = presentation.feed
        presentation.visible && feed != null && feed.sessionId == room && feed.hostUid == hostUid
    }
    val gamepads = AndroidGamepadOperations(context, sessions, scope)
    val secondScreen = AndroidSecondScreenOperations(context, sessions, scope)
    val patches = AndroidPatchOperations(context, repository) {
        library.refresh()
        savedGames.refresh()
    }
    /**
     * autoSave reads extensions, declared later, at call time; when no session is Active the game
     * id is null and that null is passed to the policy.
     */
    internal val reports: AndroidReportOperations = AndroidReportOperations(
        context = context,
        library = repository,
        resources = resources,
        sessions = sessions,
        account = account,
        autoSave = { extensions.autoSavePolicy.enabled((sessions.state.value as? SessionState.Active)?.game?.id?.value) },
        appVersion = BuildConfig.VERSION_NAME,
        appBuild = BuildConfig.VERSION_CODE,
        ps1Serial = CoreReportLabels::ps1Serial,
    )
    private val gameMod = GameModOperations(sessions)
    /**
     * Microphone input goes through the same PCM transport as session audio.
     */
    internal val audioModules = ModuleAudioOperations(
        sessions,
        pcmTransport,
        AndroidMicrophonePlatform(context, microphoneAuthorization),
        scope,
    )
    private val cameraPlatform = AndroidCameraPlatform(context, cameraAuthorization)
    internal val camera = ModuleCameraOperations(sessions, cameraPlatform, scope)
    // A camera that does not start (refused, missing, busy) ends only the core camera's capture, whose
    // finally clears the port: the game plays on without pictures.
    internal val coreCamera = SessionCameraCaptureOwner(sessions, cameraPlatform, scope + CoroutineExceptionHandler { _, _ -> })
    /**
     * Audio mix, graphics and media operations each keep files in their own cache subdirectory.
     */
    internal val audioMix = SessionAudioMixOperations(File(context.cacheDir, "module-audio-mix"), sessions, pcmTransport)
    internal val timeline = SessionTimelineOperations(sessions) { resources.digest(it.content) }
    internal val graphics = SessionGraphicsOperations(File(context.cacheDir, "module-graphics"), sessions, AndroidSessionGraphicsPlatform())
    internal val media = SessionMediaOperations(
        File(context.cacheDir, "module-media"),
        sessions,
        pcmTransport,
        AndroidSessionMediaPlatform { value -> AndroidRuntimeViews.find(value.id) },
        moduleDocuments,
        scope,
    )
    /**
     * Forwards foreground changes to the core camera owner so capture can follow the app's
     * visibility.
     */
    internal fun coreCameraForeground(value: Boolean) { coreCamera.foreground(value) }
    /**
     * External game validation is bound to engineSystems, so the systems registered at the time of
     * each transfer decide whether a game is accepted.
     */
    val transferStore = AndroidGameTransferStore(
        context,
        repository,
        { operation -> sessions.withClosedSession(operation) },
        {
            library.refresh()
            savedGames.refresh()
        },
        engineSystems::validateExternalGame,
    )
    /**
     * runCatching ensures transferReady is settled on both paths: completed after recoverPending
     * returns, or completed exceptionally with its error, so initialLibrary and session
     * persistence never wait for ever.
     */
    private val transferRecovery = scope.launch(Dispatchers.IO) {
        runCatching {
            transferStore.recoverPending()
            transferReady.complete(Unit)
        }.onFailure { transferReady.completeExceptionally(it) }
    }
    /**
     * Runtime resources are stored under filesDir/runtime-resources and located by resolving a
     * string id to the game and its content file.
     */
    internal val runtime = GameRuntimeOperations(
        File(context.filesDir, "runtime-resources"),
        sessions,
        { gameId -> repository.find(GameId(gameId)) },
        { game -> File(resources.path(game.content)) },
        gameMod,
    )
    /**
     * Lazy because extensions is declared later and must exist before this session is built.
     */
    val pklinkQa by lazy { PklinkQaSession(sessions, resources, runtime, extensions) }
    /**
     * Diagnostics are recorded under filesDir/diagnostics/online; continuity asks the session
     * owner to keep running continuously.
     */
    internal val online = OnlineRelayOperations(
        scope = scope,
        diagnostics = OnlineRelayDiagnostics(File(context.filesDir, "diagnostics/online"))::record,
        continuity = sessions::requestContinuous,
        account = account::call,
    )
    /**
     * One rendezvous, with its peer factory and ICE source from the account, is shared by both
     * local link and PS1 netplay below.
     */
    private val cableRendezvous = FriendCableRendezvous(
        scope = scope,
        peerFactory = AndroidCableDataPeerFactory(context),
        ice = account::multiplayerIce,
        account = account::call,
    )
    internal val localLink = FriendLinkOperations(sessions, scope, cableRendezvous) { resources.digest(it.content) }
    internal val ps1Netplay = Ps1NetplayOperations(sessions, scope, cableRendezvous) { resources.ps1NetplayDigest(it.content) }
    /**
     * Passes the graph itself so feature ports can reach its members.
     */
    private val featurePorts = GameModFeaturePorts(gameMod, AppGraphFeaturePorts(this))
    private val deletion = AndroidGameDeletion(context, repository)
    /**
     * moduleCall serializes args to JSON text for org.json and turns the result back into a
     * JsonElement; a String result is quoted first, so ok becomes "ok" and parses as a JSON
     * string, while other values use their toString form. deleteGames closes any session on those
     * games before deleting, then refreshes saves. moduleReleased has every feature drop state
     * held for the module.
     */
    val extensions = AndroidExtensionOwner(
        context = context,
        scope = scope,
        snapshot = extensionSnapshots::games,
        saveSnapshot = extensionSnapshots::saves,
        backend = SessionSdkOperations(sessions) { gameId -> repository.find(GameId(gameId)) }.let {
            // The session SDK backend is wrapped as the player inside the artwork backend, which
            // also reaches library, saves, sessions and media.
            GameArtworkSdkOperations(
                images = resources,
                repository = repository,
                library = library,
                savedGames = savedGames,
                player = it,
                sessions = sessions,
                media = media,
            )
        },
        moduleCall = { module, method, args ->
            Json.parseToJsonElement(
                account.call(module, method, JSONArray(args.toString())).let { value ->
                    if (value is String) JSONObject.quote(value) else value.toString()
                },
            )
        },
        features = featurePorts,
        moduleReleased = { module ->
            camera.release(module)
            audioMix.release(module)
            timeline.release(module)
            audioModules.release(module)
            graphics.release(module)
            media.release(module)
            resourcePacks.release(module)
            localLink.release(module)
            ps1Netplay.release(module)
            online.release(module)
            sharedConsole.release(module)
            reports.release(module)
            gameMod.release(module)
            withContext(Dispatchers.Main.immediate) {
                // Gamepad release runs on the main thread; withContext returns to the calling
                // dispatcher before the remaining releases.
                gamepads.release(module)
            }
            secondScreen.release(module)
            spectator.release(module)
            streaming.release(module)
            patches.release(module)
            online.release(module)
        },
        moduleDocuments = moduleDocuments,
        secretStore = AndroidModuleSecretStore(context),
        deleteGames = { ids ->
            val identities = ids.map(::GameId)
            sessions.closeIfGames(identities.toSet())
            library.delete(identities, deletion)
            savedGames.refresh()
        },
        transferStore = transferStore,
        taskWakeup = AndroidTaskWakeup(context),
        backgroundOnly = backgroundOnly,
        nativeModules = nativeArtifacts,
        stateStaging = true,
    )
    /**
     * Routes application operations from the shared pipeline to extensions: active tells whether
     * an extension serves an operation, and call forwards it with the pipeline's store callback.
     */
    private val modularOperations = applicationOperations.attach(object : ApplicationOperationHandler {
        override fun active(operation: String): Boolean =
            extensions.applicationServiceActive(operation)

        override suspend fun call(
            operation: String,
            args: JsonArray,
            store: suspend (JsonArray) -> JsonElement,
        ): JsonElement = extensions.callApplication(operation, args, store)
    })
    /**
     * One catalog gateway for the android platform is shared by the catalog owner and the update
     * checker below.
     */
    private val moduleCatalogGateway = HttpModuleCatalogGateway("android", account)
    /**
     * discardReview compares by identity, so a review replaced by a newer one after download
     * started is left in place.
     */
    val moduleCatalog = ModuleCatalogOwner(
        moduleCatalogGateway,
        NativeModuleCatalogInstaller(
            downloader = ModulePackageDownloader(File(context.cacheDir, "module-catalog"), account),
            checkInstalled = extensions::checkCatalog,
            stage = extensions::stageCatalog,
            currentReview = { extensions.review.value },
            discardReview = { expected ->
                if (extensions.review.value === expected) extensions.dismissReview()
            },
        ),
        scope,
        false,
    )
    /**
     * Lazy so the update flow is built only on first use; stateIn with Eagerly starts collecting
     * at that point and holds an empty list until installed modules emit.
     */
    val moduleUpdates by lazy {
        ModuleUpdatesOwner(
            moduleCatalogGateway,
            InstalledModuleUpdates(extensions.state).stateIn(scope, SharingStarted.Eagerly, emptyList()),
            scope,
        )
    }
    /**
     * The type value is compared with its JSON text, quotes included, because toString on a JSON
     * string primitive keeps them. A save-created event refreshes saves only for its game, and !!
     * throws when gameId is absent. Every event, including save-created, is then forwarded to
     * extensions.
     */
    private val playerEvents = PlayerSdkEvents(sessions, scope) { event ->
        if (event["type"]?.toString() == "\"save-created\"") {
            savedGames.refreshGame(GameId(event["gameId"]!!.jsonPrimitive.content))
        }
        extensions.playerEvent(event)
    }

    /**
     * Auto saves follow the extension policy and the session state on the shared scope.
     */
    private val autoSaves = AutoSaveOwner(extensions.autoSavePolicy, sessions, scope)

    /**
     * Runs after every property initializer, so both collectors see the fully built graph.
     */
    init {
        // Tell extensions when the set of installed engines changes, skipping the initial value.
        scope.launch {
            // Each change is turned into a set of id@releaseCode strings, such as engine a at
            // release 3 giving a@3, so a new release of an installed engine also counts as a
            // change.
            engines.changes
                .map { engines.engines.mapTo(mutableSetOf()) { "${it.id}@${it.releaseCode}" } }
                .distinctUntilChanged()
                .drop(1)
                .collect { extensions.runtimeEnginesChanged(it) }
        }
        // Engines that add or remove systems change which games the library accepts.
        scope.launch(Dispatchers.IO) { SystemsMappedFlow(engines.changes, this@AppGraph).collect(LibrarySyncCollector(this@AppGraph)) }
    }
}
