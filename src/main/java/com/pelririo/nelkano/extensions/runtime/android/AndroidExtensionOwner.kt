package com.pelririo.nelkano.extensions.runtime.android

import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import com.pelririo.nelkano.application.AutoSavePolicy
import com.pelririo.nelkano.application.CatalogModuleRelease
import com.pelririo.nelkano.application.GameTransferStore
import com.pelririo.nelkano.domain.ModuleDocumentExchange
import com.pelririo.nelkano.domain.ModuleSecretStore
import com.pelririo.nelkano.extensions.ApplicationActions
import com.pelririo.nelkano.extensions.ApplicationServices
import com.pelririo.nelkano.extensions.CatalogPackageChecks
import com.pelririo.nelkano.extensions.EssentialModules
import com.pelririo.nelkano.extensions.ExtensionConnections
import com.pelririo.nelkano.extensions.ExtensionEntities
import com.pelririo.nelkano.extensions.ExtensionEvents
import com.pelririo.nelkano.extensions.ExtensionFiles
import com.pelririo.nelkano.extensions.ExtensionJson
import com.pelririo.nelkano.extensions.ExtensionOwnerLock
import com.pelririo.nelkano.extensions.ExtensionPages
import com.pelririo.nelkano.extensions.ExtensionSecrets
import com.pelririo.nelkano.extensions.ExtensionServices
import com.pelririo.nelkano.extensions.ExtensionTaskWakeup
import com.pelririo.nelkano.extensions.ExtensionTasks
import com.pelririo.nelkano.extensions.ExtensionUiSnapshots
import com.pelririo.nelkano.extensions.GameTransfers
import com.pelririo.nelkano.extensions.NativeModuleArtifactPort
import com.pelririo.nelkano.extensions.RuntimeUnavailable
import com.pelririo.nelkano.extensions.UnavailableModuleDocuments
import com.pelririo.nelkano.sdk.AppearanceSkin
import com.pelririo.nelkano.sdk.ApplicationServiceCatalog
import com.pelririo.nelkano.sdk.CapabilityId
import com.pelririo.nelkano.sdk.ControlLayouts
import com.pelririo.nelkano.sdk.EmulationOperations
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.GameDeletionReview
import com.pelririo.nelkano.sdk.HostPlatform
import com.pelririo.nelkano.sdk.ModuleDependency
import com.pelririo.nelkano.sdk.ModuleDescriptor
import com.pelririo.nelkano.sdk.ModuleId
import com.pelririo.nelkano.sdk.ModulePanel
import com.pelririo.nelkano.sdk.ModuleStatus
import com.pelririo.nelkano.sdk.PlatformFeaturePorts
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.sdk.UiContribution
import com.pelririo.nelkano.sdk.UiSlot
import com.pelririo.nelkano.sdk.UiVisibility
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The module system of the app: installed packages and their index, the review of new packages,
 * one isolated script runtime per active module, the host services those runtimes call, and the
 * buttons, panels and background tasks the modules contribute.
 *
 * Several constructor values are read under other names inside this package: [backend] is
 * [emulation], [moduleCall] is [accountOperations], [features] is [platformFeatures], and the two
 * snapshot loaders back [games] and [saves].
 */
class AndroidExtensionOwner(
    context: Context,
    private val scope: CoroutineScope,
    snapshot: suspend () -> JsonArray,
    saveSnapshot: suspend () -> JsonArray,
    backend: EmulationOperations,
    moduleCall: suspend (String, String, JsonArray) -> JsonElement,
    features: PlatformFeaturePorts,
    private val moduleReleased: suspend (String) -> Unit = {},
    moduleDocuments: ModuleDocumentExchange = UnavailableModuleDocuments,
    secretStore: ModuleSecretStore,
    private val deleteGames: suspend (List<String>) -> Unit = {},
    internal val transferStore: GameTransferStore? = null,
    taskWakeup: ExtensionTaskWakeup? = null,
    private val backgroundOnly: Boolean = false,
    private val nativeModules: NativeModuleArtifactPort = NativeModuleArtifactPort.Unavailable,
    private val stateStaging: Boolean = false,
    private val createGameStateStore: Function<*>? = null,
) : ExtensionUi {
    internal val context: Context = context
    internal val app: Context = context.applicationContext ?: context
    private val loadGames = snapshot
    private val loadSaves = saveSnapshot
    internal val emulation: EmulationOperations = backend
    internal val accountOperations = moduleCall
    internal val platformFeatures: PlatformFeaturePorts = features

    internal val root = File(context.filesDir, "extensions").also(File::mkdirs)
    private val indexFile = File(root, "index.json")
    internal val lock = ExtensionOwnerLock()
    internal val packages: MutableMap<String, VerifiedPackage> = ConcurrentHashMap()
    internal val index: JSONObject = if (indexFile.isFile) JSONObject(indexFile.readText()) else JSONObject()
    internal val runtimes: MutableMap<String, RuntimeConnection> = ConcurrentHashMap()
    internal val grants: MutableMap<String, Any> = ConcurrentHashMap()
    internal val revokedGameMod: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val errors: MutableMap<String, String> = ConcurrentHashMap()
    @Volatile internal var pending: VerifiedPackage? = null

    internal val messages = MutableStateFlow<String?>(null)
    internal val panelState = MutableStateFlow<ModulePanel?>(null)
    internal val startupState = MutableStateFlow(false)
    internal val presentationState = MutableStateFlow(false)
    private val statusState = MutableStateFlow<List<ModuleStatus>>(emptyList())
    private val reviewState = MutableStateFlow<ModuleStatus?>(null)
    private val deletionState = MutableStateFlow<GameDeletionReview?>(null)
    val state: StateFlow<List<ModuleStatus>> = statusState.asStateFlow()
    val review: StateFlow<ModuleStatus?> = reviewState.asStateFlow()
    val message: StateFlow<String?> = messages.asStateFlow()
    val panel: StateFlow<ModulePanel?> = panelState.asStateFlow()
    val deletionReview: StateFlow<GameDeletionReview?> = deletionState.asStateFlow()
    val startupReady: StateFlow<Boolean> = startupState.asStateFlow()
    val presentationReady: StateFlow<Boolean> = presentationState.asStateFlow()
    val autoSavePolicy = AutoSavePolicy()

    internal val contexts: MutableMap<String, UiContext> = ConcurrentHashMap()
    // A snapshot map: a page that read its buttons recomposes when they arrive.
    internal val contributions: MutableMap<String, List<ExtensionButton>> = mutableStateMapOf()
    // The control layouts a running module applied, by module id; a snapshot map, so the player redraws its controls.
    internal val controlLayoutSets: MutableMap<String, JsonObject> = mutableStateMapOf()
    internal val hooks = ModuleHooks()
    internal val viewCache = ContributionCache<String, UiContribution>()
    internal val startupTrace = ModuleStartupTrace()
    internal val runtimeTicker: Job = scope.launch(start = CoroutineStart.LAZY) { RuntimeTicker(this@AndroidExtensionOwner)(this) }
    internal val recoveryBudget = RecoveryBudget()
    @Volatile internal var recoveryJob: Job? = null
    @Volatile internal var foreground = false
    private var foregroundToken: Int? = null
    internal val pendingRecovery: MutableMap<String, Long> = ConcurrentHashMap()
    internal val essentialAuthors: MutableMap<String, String> = ConcurrentHashMap()
    @Volatile internal var gameSnapshot: JsonArray = JsonArray(emptyList())
    @Volatile internal var saveSnapshot: JsonArray = JsonArray(emptyList())
    @Volatile internal var startupGames: Deferred<JsonArray>? = null
    @Volatile internal var startupSaves: Deferred<JsonArray>? = null
    internal val gameModTickTimes: MutableMap<String, Long> = ConcurrentHashMap()
    internal val runtimeTickTimes: MutableMap<String, Long> = ConcurrentHashMap()
    internal val runtimeIntervals: MutableMap<String, Long> = ConcurrentHashMap()
    internal val runtimeSubscriptions: MutableMap<String, String> = ConcurrentHashMap()
    internal val invocationContexts: MutableMap<String, CoroutineContext> = ConcurrentHashMap()
    internal val pendingApplicationInvalidations: MutableMap<String, Any> = ConcurrentHashMap()
    internal val dragSequence = AtomicLong()
    internal val scaleSequence = AtomicLong()
    internal val globallyChanged = AtomicBoolean()
    internal val appearanceFile = File(root, "appearance.json")
    @Volatile internal var skinChoice: String = if (appearanceFile.isFile) JSONObject(appearanceFile.readText()).optString("skin") else ""
    private val choicesFile = File(root, "service-choices.json")
    private val originsFile = File(root, "origins.json")
    private val storage = ModuleStorage(context)
    private val entityStore = SqliteEntityStore(context)
    private val entities = ExtensionEntities(entityStore)
    private val secrets = ExtensionSecrets(secretStore)
    private val pages = ExtensionPages()
    private val uiSnapshots = ExtensionUiSnapshots(pages)
    // A snapshot value: the app recomposes the open page (uiPage) when a module opens, changes or closes it.
    private val pageRevision = mutableLongStateOf(-1L)
    internal val services = ExtensionServices(
        invoke = { owner, request -> checkedCall(owner.substringBefore('@'), "onService", request.toString()).let(::toOrgJson) },
        loadChoices = { if (choicesFile.isFile) JSONObject(choicesFile.readText()) else JSONObject() },
        saveChoices = { atomic(choicesFile, it.toString().toByteArray(Charsets.UTF_8)) },
    )
    internal val applicationServices = ApplicationServices(services)
    internal val applicationActions = ApplicationActions()
    internal val tasks = ExtensionTasks(root, taskWakeup)
    internal val connections = ExtensionConnections(
        loadOrigins = { owner -> origins().optJSONArray(owner)?.let { a -> (0 until a.length()).map(a::getString).toSet() }.orEmpty() },
        saveOrigins = { owner, values -> atomic(originsFile, origins().put(owner, JSONArray(values.sorted())).toString().toByteArray(Charsets.UTF_8)) },
    )
    internal val moduleEvents = ExtensionEvents()
    internal val files = ExtensionFiles(entityStore, moduleDocuments)
    internal val transfers = GameTransfers(transferStore, File(root, "transfers"), moduleDocuments)
    internal val profiles = ModuleProfiles(storage, ValidateProfileRef(this), ProfileRestoredRef(this))
    private var pklinkNonce: String? = null

    init {
        // Installed packages are verified again from their stored archives; a package that no
        // longer verifies is dropped from the index.
        index.keys().asSequence().toList().forEach { id ->
            runCatching { readInstalledPackage(index.getJSONObject(id)) }
                .onSuccess { packages[id] = it }
                .onFailure { error -> errors[id] = error.message ?: "module-unavailable" }
        }
        publish()
        // A graph built for the app in front starts the module system at once; one built for a
        // background job is ready with its installed packages (the app calls enterForeground later).
        if (backgroundOnly) startupState.value = true else scope.launch { enterForeground() }
    }

    // ---- state, persistence and files ----

    internal fun storageOwner(pkg: VerifiedPackage) = "${pkg.id}@${pkg.author}"

    internal fun essential(pkg: VerifiedPackage) = pkg.id in EssentialModules && essentialAuthors[pkg.id] == pkg.author

    internal suspend fun games(): JsonArray = loadGames()

    internal suspend fun saves(): JsonArray = loadSaves()

    internal suspend fun saveUpdates(gameId: String): JsonArray? =
        JsonArray(saves().filter { (it as? JsonObject)?.get("gameId")?.jsonPrimitive?.contentOrNull == gameId })

    internal suspend fun refreshSnapshots() {
        gameSnapshot = games()
        saveSnapshot = saves()
    }

    internal fun atomic(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, ".${file.name}.${UUID.randomUUID()}")
        temporary.writeBytes(bytes)
        check(temporary.renameTo(file)) { "extension-write-failed" }
    }

    internal fun persist() = synchronized(index) {
        atomic(indexFile, index.toString().toByteArray(Charsets.UTF_8))
    }

    private fun origins() = if (originsFile.isFile) JSONObject(originsFile.readText()) else JSONObject()

    internal fun record(pkg: VerifiedPackage, enabled: Boolean): JSONObject = JSONObject()
        .put("file", checkNotNull(pkg.archiveFile) { "module-archive-missing" }.relativeTo(root).path)
        .put("enabled", enabled)
        .put("recoverable", true)
        .put("author", pkg.author)
        .put("version", pkg.manifest.getString("version"))
        .put("sha256", pkg.archiveSha256)

    /** Stores the archive under packages/, named by id and digest, and points the package at it. */
    internal fun writePackage(pkg: VerifiedPackage) {
        val target = File(root, "packages/${pkg.id}-${pkg.archiveSha256}.nelkmod")
        if (!target.isFile) {
            val source = pkg.archiveFile
            atomic(target, if (pkg.bytes.isNotEmpty() || source == null) pkg.bytes else source.readBytes())
        }
        pkg.archiveFile = target
    }

    /** Copies the stream to a temporary ".incoming-" archive in the root and verifies it there. */
    internal fun readPackage(stream: InputStream): VerifiedPackage {
        val incoming = File(root, ".incoming-${UUID.randomUUID()}")
        try {
            stream.use { input -> incoming.outputStream().use { input.copyTo(it) } }
            return PackageVerifier.verify(incoming)
        } catch (error: Throwable) {
            incoming.delete()
            throw error
        }
    }

    internal fun readInstalledPackage(json: JSONObject): VerifiedPackage = VerifyPackageRow(this, json)()

    internal suspend fun loadBundledPackage(app: Context, name: String): Pair<VerifiedPackage, String> =
        EnterForegroundTask(this, name).run()

    internal fun publish() {
        statusState.value = packages.values.sortedBy { it.id }.map(::status)
        reviewState.value = pending?.let(::status)
    }

    private fun status(pkg: VerifiedPackage): ModuleStatus {
        val manifest = pkg.manifest
        val platforms = manifest.optJSONArray("platforms") ?: JSONArray()
        val dependencies = ModuleHooks.items(manifest, "dependencies").map {
            ModuleDependency(ModuleId(it.getString("id")), it.getString("version"), it.optBoolean("optional"))
        }
        return ModuleStatus(
            descriptor = ModuleDescriptor(
                id = ModuleId(pkg.id),
                version = manifest.getString("version"),
                sdkVersionRange = manifest.optString("sdkVersion"),
                platforms = (0 until platforms.length()).mapNotNull {
                    when (platforms.getString(it)) { "android" -> HostPlatform.ANDROID; "jvm-desktop" -> HostPlatform.DESKTOP; else -> null }
                }.toSet(),
                capabilities = pkg.capabilities.map(::CapabilityId).toSet(),
                dependencies = dependencies,
            ),
            active = runtimes.containsKey(pkg.id),
            author = pkg.author,
            error = errors[pkg.id],
            integrations = ModuleHooks.items(manifest, "provides").map { it.getString("name") },
            essential = essential(pkg),
        )
    }

    internal suspend fun fail(id: String, error: Throwable) {
        errors[id] = error.message ?: error.javaClass.simpleName
        messages.value = errors[id]
        packages[id]?.let { pkg -> runCatching { stopModule(pkg) } }
    }

    // ---- lifecycle ----

    suspend fun enterForeground() = lock.withLock {
        foreground = true
        try {
            enterForegroundStartup()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            messages.value = error.message
        } finally {
            startupTrace.finish()
        }
    }

    internal suspend fun updateFriendsForeground(foreground: Boolean) {
        if (foreground) platformFeatures.moduleForeground() else platformFeatures.moduleBackground()
    }

    suspend fun resumeEnabled(token: Int) = lock.withLock {
        val wasForeground = foreground
        foreground = true
        foregroundToken = token
        ResumeEnabledTask(wasForeground, this).resume()
    }

    /** Goes to the background and stops the running runtimes; true when [token]'s activity was the one in front. */
    suspend fun pauseRecovery(token: Int): Boolean = lock.withLock {
        foreground = false
        recoveryJob?.cancel()
        recoveryJob = null
        updateFriendsForeground(false)
        val running = packages.values.filter { runtimes.containsKey(it.id) }
        running.forEach { pkg ->
            pendingRecovery.remove(pkg.id)
            stopModule(pkg)
        }
        if (running.isNotEmpty()) publish()
        (foregroundToken == token).also { if (it) foregroundToken = null }
    }

    internal fun scheduleRecovery() {
        if (recoveryJob?.isActive == true || pendingRecovery.isEmpty()) return
        recoveryJob = scope.launch {
            while (lock.withLock { RecoveryPass(this@AndroidExtensionOwner)() }) {
                val deadline = pendingRecovery.values.minOrNull() ?: break
                delay((deadline - SystemClock.elapsedRealtime()).coerceIn(0L, 1_000L))
            }
            RecoveryJobReset(this@AndroidExtensionOwner)()
        }
    }

    suspend fun resumeNativeInstallation() = lock.withLock { NativeInstallationResumer(this).resume() }

    /** A native package counts as reviewed when the index holds an approval for the same archive. */
    internal fun approvedNativeReview(pkg: VerifiedPackage): Boolean =
        index.optJSONObject(pkg.id)?.optString("sha256") == pkg.archiveSha256

    // ---- review and install ----

    suspend fun importFromUri(uri: Uri) = stage(uri)

    suspend fun stage(uri: Uri) = lock.withLock {
        try {
            val pkg = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.let(::readPackage) ?: error("package-open-failed")
            }
            reviewLocalPackage(pkg)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            messages.value = error.message ?: "package-open-failed"
        }
    }

    /** Puts a verified package up for review; a package of an essential module is refused. */
    internal suspend fun reviewLocalPackage(pkg: VerifiedPackage) {
        require(pkg.id !in EssentialModules) { "unexpected-essential-module" }
        require(!usesExternalNativeCode(pkg.manifest.optInt("formatVersion", 1), pkg.capabilities)) { NATIVE_MODULE_UNAVAILABLE }
        pending?.takeIf { it !== pkg }?.let { runCatching { deleteIncomingArchive(it) } }
        pending = pkg
        publish()
    }

    fun checkCatalog(release: CatalogModuleRelease) {
        val installed = packages[release.moduleId] ?: return
        require(release.authorFingerprint == installed.author) { "module-author-mismatch" }
        require(release.version != installed.manifest.getString("version")) { "module-version-installed" }
    }

    suspend fun stageCatalog(file: File, release: CatalogModuleRelease) = lock.withLock {
        val pkg = withContext(Dispatchers.IO) { readPackage(file.inputStream()) }
        try {
            CatalogPackageChecks.verify(release, pkg.manifest, pkg.author, pkg.archiveSha256, checkNotNull(pkg.archiveFile).length(), "android")
            reviewLocalPackage(pkg)
        } catch (error: Throwable) {
            deleteIncomingArchive(pkg)
            throw error
        }
    }

    fun dismissReview() {
        val discarded = pending ?: return
        pending = null
        scope.launch { runCatching { deleteIncomingArchive(discarded) } }
        publish()
    }

    suspend fun approve() = lock.withLock {
        try {
            ApproveTask(this).run()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            messages.value = error.message
        }
    }

    internal suspend fun approveLocked(pkg: VerifiedPackage, enable: Boolean) {
        val incoming = pkg.archiveFile
        packages[pkg.id]?.let { old -> if (runtimes.containsKey(old.id)) stopModule(old) }
        writePackage(pkg)
        if (incoming != null && incoming != pkg.archiveFile && incoming.name.startsWith(".incoming-")) incoming.delete()
        packages[pkg.id] = pkg
        index.put(pkg.id, record(pkg, enable))
        errors.remove(pkg.id)
        persist()
        if (pending === pkg) pending = null
        if (enable) {
            try {
                refreshSnapshots()
                activate(pkg)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                fail(pkg.id, error)
            }
        }
        refreshViews()
        publish()
    }

    /** Enables, disables or removes an installed module. */
    suspend fun operation(id: String, action: String, remove: Boolean) = lock.withLock {
        try {
            val pkg = packages[id] ?: error("module-unavailable")
            // The command UI asks for "enable", "disable" or "uninstall"; remove also uninstalls.
            val uninstall = remove || action == "uninstall"
            require(!essential(pkg) || (!uninstall && action == "enable")) { "essential-module" }
            if (uninstall) {
                if (runtimes.containsKey(id)) stopModule(pkg)
                clearModuleWork(id)
                val owner = storageOwner(pkg)
                tasks.cancelOwner(owner)
                storage.delete(owner)
                files.delete(owner)
                entityStore.delete(owner)
                secrets.delete(owner)
                nativeModules.release(owner, true)
                packages.remove(id)
                index.remove(id)
                errors.remove(id)
                pkg.archiveFile?.delete()
            } else {
                val enable = when (action) { "enable" -> true; "disable" -> false; else -> error("unknown-module-operation") }
                index.put(id, record(pkg, enable))
                if (enable && !runtimes.containsKey(id)) {
                    errors.remove(id)
                    recoveryBudget.reset(id)
                    refreshSnapshots()
                    try { activate(pkg) } catch (error: Exception) { if (error is CancellationException) throw error; fail(id, error) }
                } else if (!enable && runtimes.containsKey(id)) {
                    clearModuleWork(id)
                    stopModule(pkg)
                }
            }
            persist()
            refreshViews()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            messages.value = error.message
        } finally {
            publish()
        }
    }

    /** Drops the module's queued recovery, ticks and subscriptions. */
    internal fun clearModuleWork(id: String) {
        pendingRecovery.remove(id)
        runtimeSubscriptions.remove(id)
        runtimeIntervals.remove(id)
        runtimeTickTimes.remove(id)
        gameModTickTimes.remove(id)
        pendingApplicationInvalidations.remove(id)
    }

    // ---- runtimes ----

    internal suspend fun activate(pkg: VerifiedPackage, skipViews: Boolean = false) {
        startRuntime(pkg, background = false)
        if (!skipViews) refreshViews()
    }

    private suspend fun startRuntime(pkg: VerifiedPackage, background: Boolean) {
        val id = pkg.id
        check(!runtimes.containsKey(id)) { "module-already-active" }
        PrivateReportAccess.validate(pkg)
        hooks.start(pkg)
        val grant = Any()
        grants[id] = grant
        val owner = storageOwner(pkg)
        val granted = { grants[id] === grant && id !in revokedGameMod }
        try {
            services.start(owner)
            tasks.start(owner)
            files.start(owner)
            moduleEvents.start(owner)
            pages.start(owner)
            connections.start(owner, ExtensionConnections.origins(pkg.manifest))
            applicationServices.start(owner, granted) { operation, args ->
                // The emulation backend answers the player, library and saves families; the other
                // families (streaming, second screen, online play...) are platform features.
                if (operation.substringBefore('.') in setOf("emulation", "library", "saves")) callApplicationNative(operation, args)
                else if (operation.startsWith("transfers.")) transferCall(pkg, operation, args, grant)
                else {
                    PlatformFeaturePorts.capability(operation)?.let { requireCapability(pkg, it) }
                    PlatformFeaturePorts.additionalCapabilities(operation).forEach { requireCapability(pkg, it) }
                    toOrgJson(moduleCall(pkg, operation, args, grant) as JsonElement)
                }
            }
            val connectionRef = kotlin.jvm.internal.Ref.ObjectRef<RuntimeConnection?>()
            val connection = RuntimeConnection(context, id) {
                scope.launch { RuntimeConnectionGuard(this@AndroidExtensionOwner, id, connectionRef)() }
            }
            connectionRef.element = connection
            runtimes[id] = connection
            platformFeatures.moduleStarted(owner)
            val reply = connection.start(pkg, hostBinder(pkg, grant), if (startupState.value) null else startupTrace, background)
            unwrap(reply)
            errors.remove(id)
        } catch (error: Throwable) {
            stopModule(pkg)
            throw error
        }
    }

    internal suspend fun stopModule(pkg: VerifiedPackage) {
        val id = pkg.id
        val owner = storageOwner(pkg)
        grants.remove(id)
        invocationContexts.remove(id)
        if (panelState.value?.moduleId?.value == id) panelState.value = null
        hooks.stop(id)
        viewCache.remove(id)
        // Set key by key: a snapshot map's entries cannot be replaced while iterating them.
        contributions.keys.toList().forEach { key -> contributions[key] = contributions[key].orEmpty().filter { it.contribution.moduleId.value != id } }
        services.release(owner)
        applicationServices.release(owner)
        tasks.release(owner)
        files.release(owner)
        moduleEvents.release(owner)
        entities.release(owner)
        pages.release(owner)
        connections.release(owner)
        autoSavePolicy.release(owner)
        controlLayoutSets.remove(id)
        runtimes.remove(id)?.close()
        runCatching { moduleReleased(owner) }
    }

    /** Calls a method of a running module and returns the value it answered. */
    internal suspend fun checkedCall(id: String, method: String, payload: String): JsonElement {
        val runtime = runtimes[id] ?: throw RuntimeUnavailable("module-not-running")
        invocationContexts[id] = ExtensionOwnerLock.currentLease()
        try {
            return unwrap(runtime.call(method, payload))
        } finally {
            invocationContexts.remove(id)
        }
    }

    private fun unwrap(reply: String): JsonElement {
        val value = Json.parseToJsonElement(reply).jsonObject
        if (value["ok"]?.jsonPrimitive?.booleanOrNull != true) error(value["error"]?.jsonPrimitive?.contentOrNull ?: "module-call-failed")
        return value["value"] ?: JsonNull
    }

    internal suspend fun extensionEvent(id: String, event: String) = checkedCall(id, "onEvent", event)

    /** The binder a runtime calls back through: one request is a method name and its JSON arguments. */
    private fun hostBinder(pkg: VerifiedPackage, grant: Any) = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != 1) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("nelkano.host.1")
            val method = data.readString().orEmpty()
            val payload = data.readString().orEmpty()
            val result = runBlocking { nativeHost(pkg, grant, method, payload, true, grants[pkg.id] === grant) }
            reply?.writeNoException()
            reply?.writeString(result)
            return true
        }
    }

    /** Answers one host call as {ok,value} or {ok:false,error}. */
    internal suspend fun resolve(
        pkg: VerifiedPackage,
        grant: Any,
        operation: String,
        payload: String,
        synchronous: Boolean,
        authorized: Boolean,
    ): String = try {
        check(authorized && grants[pkg.id] === grant) { "module-revoked" }
        val args = JSONArray(payload.ifBlank { "[]" })
        val value = hostCall(pkg, grant, operation, args)
        JSONObject().put("ok", true).put("value", value ?: JSONObject.NULL).toString()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        JSONObject().put("ok", false).put("error", error.message ?: error.javaClass.simpleName).toString()
    }

    private fun requireCapability(pkg: VerifiedPackage, capability: String) =
        require(capability in pkg.capabilities) { "permission-denied" }

    private suspend fun hostCall(pkg: VerifiedPackage, grant: Any, method: String, args: JSONArray): Any? {
        val owner = storageOwner(pkg)
        val granted = { grants[pkg.id] === grant && pkg.id !in revokedGameMod }
        PrivateReportAccess.capability(method)?.let { requireCapability(pkg, it) }
        return when (method.substringBefore('.')) {
            "storage" -> {
                requireCapability(pkg, "storage.private.cas")
                when (method) {
                    "storage.read" -> storage.read(owner, args.getString(0))
                    "storage.compareAndSwap" -> storage.compareAndSwap(owner, args.getString(0), args.getLong(1), args.get(2))
                    else -> error("unknown-storage-operation")
                }
            }
            "tasks" -> {
                requireCapability(pkg, "runtime.tasks")
                tasks.call(owner, method, args, "runtime.tasks.background" in pkg.capabilities, granted)
            }
            "files" -> { requireCapability(pkg, "storage.files"); callWithGrant(pkg, method, args, grant) }
            "secrets" -> { requireCapability(pkg, "storage.secrets"); secrets.call(owner, method, args, granted) }
            "entities" -> { requireCapability(pkg, "storage.entities"); entities.call(owner, method, args, granted) }
            "events" -> { requireCapability(pkg, "modules.events"); moduleEvents.call(owner, method, args, granted) }
            "connections" -> { requireCapability(pkg, "network.external"); connections.call(owner, method, args, granted) }
            "services" -> { requireCapability(pkg, "modules.services"); servicesCall(pkg, method, args, grant) }
            "ui" -> pages.call(owner, method, args, granted).also { pageRevision.longValue = pages.renderRevision() }
            "profile" -> profilesCall(pkg, method, args, grant)
            "hooks" -> { requireCapability(pkg, "modules.hooks"); hookCall(pkg, method, args) }
            "presentation" -> { requireCapability(pkg, "presentation.control-layouts"); controlLayoutsCall(pkg, method, args) }
            "account" -> toOrgJson(callAccountOperation(pkg, method, args))
            "application" -> when (method) {
                "application.invalidate" -> { applicationServices.invalidate(); publish(); true }
                "application.services" -> applicationServices.list()
                "application.replace", "application.decorate" -> {
                    requireCapability(pkg, method)
                    overrideServiceCall(pkg, args, method, args.optJSONObject(1) ?: JSONObject(), grant)
                }
                else -> error("unknown-application-operation")
            }
            "commands" -> { requireCapability(pkg, "application.commands"); toOrgJson(uiCommandsCall(args)) }
            "library" -> if (method == "library.requestDelete") {
                requireCapability(pkg, "library.delete")
                requestDeletion(pkg, args.getJSONArray(0))
            } else applicationCall(owner, method, args)
            "saves" -> if (method == "saves.setAutoSave") {
                requireCapability(pkg, "saves.autosave")
                autoSavePolicy.set(owner, args.getBoolean(0), if (args.isNull(1)) null else args.getString(1))
                true
            } else applicationCall(owner, method, args)
            else -> if (ApplicationServiceCatalog.service(method) != null) applicationCall(owner, method, args)
            else {
                PlatformFeaturePorts.capability(method)?.let { requireCapability(pkg, it) }
                PlatformFeaturePorts.additionalCapabilities(method).forEach { requireCapability(pkg, it) }
                toOrgJson(moduleCall(pkg, method, args, grant) as JsonElement)
            }
        }
    }

    private suspend fun applicationCall(owner: String, method: String, args: JSONArray): Any? =
        applicationServices.call(owner, method, args)

    /** Runs an application operation without module alterations, through the emulation backend. */
    private suspend fun callApplicationNative(operation: String, args: JSONArray): Any? =
        toOrgJson(emulation.call(operation, Json.parseToJsonElement(args.toString()).jsonArray))

    private suspend fun hookCall(pkg: VerifiedPackage, method: String, args: JSONArray): Any? = when (method) {
        "hooks.status" -> hooks.status(pkg.id)
        "hooks.list" -> hooks.list(pkg.id, args.getString(0), args.getString(1))
        "hooks.contribute" -> hooks.contribute(pkg.id, args.getString(0), args.getString(1), args.getString(2), args.get(3))
        "hooks.invoke" -> {
            val contract = hooks.available(pkg.id, args.getString(0), args.getString(1))
            ModuleHooks.accepts(contract.getJSONObject("input"), args.get(3))
            toOrgJson(providerHookCall(args.getString(0), args.getString(1), args.getString(2), args, pkg))
        }
        "hooks.invokeContributor" -> {
            val (_, row) = hooks.contributor(pkg.id, args.getString(0), args.getString(1), args.getString(2))
            toOrgJson(checkedHookCall(row.getString("moduleId"), args.getString(0), args.getString(3), args, pkg))
        }
        else -> error("unknown-hook-operation")
    }

    private fun controlLayoutsCall(pkg: VerifiedPackage, method: String, args: JSONArray): Boolean = when (method) {
        "presentation.applyControlLayouts" -> {
            val layouts = Json.parseToJsonElement(args.getJSONObject(0).toString()).jsonObject
            ControlLayouts.validate(layouts, pkg.id)
            controlLayoutSets[pkg.id] = layouts
            true
        }
        "presentation.releaseControlLayouts" -> {
            require(args.getString(0) == pkg.id) { "owner-mismatch" }
            controlLayoutSets.remove(pkg.id) != null
        }
        else -> error("unknown-presentation-operation")
    }

    private fun requestDeletion(pkg: VerifiedPackage, ids: JSONArray): Boolean {
        val gameIds = (0 until ids.length()).map(ids::getString)
        require(gameIds.isNotEmpty() && gameIds.size <= 128) { "invalid-game-selection" }
        val titles = gameIds.map { id ->
            gameSnapshot.firstOrNull { (it as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull == id }
                ?.jsonObject?.get("title")?.jsonPrimitive?.contentOrNull ?: id
        }
        deletionState.value = GameDeletionReview(ModuleId(pkg.id), gameIds, titles)
        return true
    }

    suspend fun approveDeletion() {
        val review = deletionState.value ?: return
        deletionState.value = null
        deleteGames(review.gameIds)
        lock.withLock {
            refreshSnapshots()
            refreshViews()
        }
    }

    fun dismissDeletion() {
        deletionState.value = null
    }

    private fun toOrgJson(value: JsonElement): Any = JSONTokener(value.toString()).nextValue()

    // ---- background tasks ----

    /** Runs the due background tasks of installed modules; true asks for another run later. */
    suspend fun runBackgroundTasks(): Boolean = lock.withLock {
        var retry = false
        val due = tasks.dueOwners()
        packages.values.filter { storageOwner(it) in due }.forEach { pkg ->
            val owner = storageOwner(pkg)
            val wasRunning = runtimes.containsKey(pkg.id)
            try {
                if (!wasRunning) startRuntime(pkg, background = true)
                val grant = grants[pkg.id] ?: error("module-revoked")
                val granted = { grants[pkg.id] === grant && pkg.id !in revokedGameMod }
                for (event in tasks.events(owner, true, true, granted)) {
                    try {
                        checkedCall(pkg.id, "onBackground", event.toString())
                        tasks.acknowledge(owner, event.getString("id"), event.getLong("revision"), null)
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        tasks.acknowledge(owner, event.getString("id"), event.getLong("revision"), error.message ?: "task-failed")
                        if (error is RuntimeUnavailable) throw error
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                retry = true
                errors[pkg.id] = error.message ?: "background-task-failed"
            } finally {
                if (!wasRunning && runtimes.containsKey(pkg.id)) stopModule(pkg)
            }
        }
        publish()
        retry
    }

    // ---- views, panels and buttons ----

    private fun key(context: UiContext) = "${context.surface}:${context.saveId ?: context.gameId.orEmpty()}"

    internal fun contextJson(context: UiContext): JsonObject = buildJsonObject {
        put("surface", context.surface)
        put("language", context.language)
        put("connected", context.connected)
        context.gameId?.let { put("gameId", it) }
        context.systemId?.let { put("systemId", it) }
        context.saveId?.let { put("saveId", it) }
        context.session?.let { session -> put("session", buildJsonObject { put("id", session.id); put("generation", session.generation) }) }
        put("selection", JsonArray(context.selection.map(::JsonPrimitive)))
        put("capabilities", JsonArray(context.capabilities.map { JsonPrimitive(it.value) }))
    }

    /** A panel or page answer must name its kind; its content stays the module's own JSON. */
    internal fun validatePanel(result: JsonObject, id: String) {
        require(result["kind"]?.jsonPrimitive?.contentOrNull in setOf("panel", "page")) { "invalid-panel" }
        require(result.toString().toByteArray(Charsets.UTF_8).size <= 131072) { "invalid-panel" }
        require(packages.containsKey(id)) { "module-unavailable" }
    }

    internal suspend fun perform(id: String, action: String, payload: JsonObject, context: UiContext) {
        try {
            val result = checkedCall(id, "dispatch", buildJsonObject {
                put("action", action)
                put("payload", payload)
                put("context", contextJson(context))
            }.toString())
            if (result is JsonObject) when (result["kind"]?.jsonPrimitive?.contentOrNull) {
                "panel", "page" -> {
                    validatePanel(result, id)
                    panelState.value = ModulePanel(ModuleId(id), result, context)
                }
                "close-panel" -> panelState.value = null
            }
            // Every view that shows the module's contributions, not only the one the action came from.
            refreshViews(views = contexts.toMap() + (key(context) to context), changedProviders = setOf(id))
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            messages.value = error.message
            if (error is RuntimeUnavailable) fail(id, error)
        }
    }

    /** Asks each running module for its contributions to the given views. */
    internal suspend fun refreshViews(
        views: Map<String, UiContext> = contexts.toMap(),
        force: Boolean = true,
        changedProviders: Set<String>? = null,
        refreshPlayers: Boolean = true,
        homeContext: Map<String, UiContext>? = null,
    ) {
        globallyChanged.set(false)
        if (force) viewCache.invalidate(changedProviders ?: runtimes.keys.toSet())
        else changedProviders?.let(viewCache::invalidate)
        val targets = (homeContext ?: views).filterValues { refreshPlayers || it.surface != "player" }
        for ((key, context) in targets) {
            val active = runtimes.keys.toSet()
            for (id in active) {
                if (viewCache.fresh(key, id)) continue
                val values = try {
                    contributionsOf(id, checkedCall(id, "contributions", contextJson(context).toString()))
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    if (error is RuntimeUnavailable) fail(id, error) else messages.value = error.message
                    emptyList()
                }
                viewCache.put(key, id, values)
            }
            val (values, _) = viewCache.snapshot(key, runtimes.keys.toSet())
            contributions[key] = values.filter { it.visibility.matches(context) }
                .sortedWith(compareBy<UiContribution> { it.order }.thenBy { it.moduleId.value }.thenBy { it.id })
                .map { ExtensionButton(it, context) }
        }
    }

    private fun contributionsOf(id: String, value: JsonElement): List<UiContribution> {
        val items = (value as? JsonArray) ?: return emptyList()
        require(items.size <= 64) { "contribution-limit" }
        return items.map { element ->
            val item = element.jsonObject
            fun text(name: String) = item[name]?.jsonPrimitive?.contentOrNull
            val visibility = item["visibility"] as? JsonObject
            UiContribution(
                moduleId = ModuleId(id),
                id = text("id") ?: error("invalid-contribution"),
                slot = UiSlot.valueOf((text("slot") ?: error("invalid-contribution")).uppercase().replace('-', '_')),
                label = text("label") ?: error("invalid-contribution"),
                actionId = text("actionId") ?: text("id")!!,
                order = item["order"]?.jsonPrimitive?.intOrNull ?: 0,
                enabled = item["enabled"]?.jsonPrimitive?.booleanOrNull ?: true,
                visibility = UiVisibility(
                    systems = (visibility?.get("systems") as? JsonArray)?.map { it.jsonPrimitive.content }?.toSet().orEmpty(),
                    requiresGame = visibility?.get("requiresGame")?.jsonPrimitive?.booleanOrNull ?: false,
                    requiresSession = visibility?.get("requiresSession")?.jsonPrimitive?.booleanOrNull ?: false,
                ),
                payload = item["payload"] as? JsonObject ?: JsonObject(emptyMap()),
                icon = text("icon"),
                kind = text("kind") ?: "action",
                category = text("category") ?: "general",
                description = text("description"),
                section = text("section"),
                checked = item["checked"]?.jsonPrimitive?.booleanOrNull ?: false,
                badgeCount = item["badgeCount"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
    }

    override fun buttons(slot: UiSlot, context: UiContext): List<ExtensionButton> =
        // A page's first read registers its context, so the modules are asked for its buttons.
        contributions[key(context).also { if (contexts[it] != context) contextChanged(context) }].orEmpty().filter { it.contribution.slot == slot && it.context == context }

    override suspend fun invoke(button: ExtensionButton): Boolean = lock.withLock { invokeButton(button) }

    override fun contextChanged(context: UiContext) {
        val key = key(context)
        val changed = contexts.put(key, context) != context
        scope.launch {
            try {
                lock.withLock { ContextChangeTask(this@AndroidExtensionOwner, key, context, changed).run() }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                messages.value = error.message
            }
        }
    }

    /** Sends an action of the open panel to its module. */
    suspend fun panelAction(action: String, payload: JsonObject) = lock.withLock {
        panelAction(null, action, payload)
    }

    suspend fun closePanel() = lock.withLock {
        val panel = panelState.value ?: return@withLock
        panelState.value = null
        runCatching {
            checkedCall(panel.moduleId.value, "onEvent", buildJsonObject {
                put("type", "panel-closed")
                put("panelId", panel.model["id"] ?: JsonNull)
            }.toString())
        }
    }

    override fun skins(): List<AppearanceSkin> = packages.values.filter { runtimes.containsKey(it.id) }.flatMap { pkg ->
        ModuleHooks.items(pkg.manifest, "skins").map {
            AppearanceSkin(ModuleId(pkg.id), it.getString("id"), it.getString("label"), Json.parseToJsonElement(it.toString()).jsonObject)
        }
    }

    override fun selectedSkin(): AppearanceSkin? = skins().firstOrNull { it.id == skinChoice }

    override fun pendingOrigin(): JsonObject? = connections.pending()?.let { Json.parseToJsonElement(it.toString()).jsonObject }

    override suspend fun reviewOrigin(allowed: Boolean) = connections.approve(allowed)

    override fun applicationServiceActive(operation: String): Boolean =
        ApplicationServiceCatalog.service(operation)?.let(services::hasAlterations) == true

    override fun applicationRevision(): Long = applicationServices.revision

    override fun serviceProviders(): JsonArray = Json.parseToJsonElement(services.choices().toString()).let { it as? JsonArray ?: JsonArray(listOf(it)) }

    override suspend fun selectServiceProvider(name: String, owner: String) {
        services.select(name, owner.ifEmpty { null })
        publish()
    }

    override suspend fun callApplication(
        operation: String,
        args: JsonArray,
        invocation: suspend (JsonArray) -> JsonElement?,
    ): JsonElement {
        val native: suspend (JsonArray) -> JsonElement = { invocation(it) ?: JsonNull }
        if (!applicationServiceActive(operation)) return native(args)
        return CallApplicationTask(this, operation, args, native).run()
    }

    override fun uiPage(): JsonObject? = pageRevision.longValue.let { uiSnapshots.page() }

    override suspend fun closeUiPage() {
        pages.close()
        pageRevision.longValue = pages.renderRevision()
    }

    /** An action of a module's page or mounted content goes to its module while that registration holds the action. */
    override suspend fun invokeUi(module: String, id: String, revision: Long, action: String, payload: JsonObject, context: UiContext): Boolean = lock.withLock {
        if (pages.ownerFor(module, id, revision) == null || !pages.authorized(module, id, revision, action)) return@withLock false
        perform(module, action, payload, context)
        true
    }

    override fun uiMounts(target: String): JsonArray = uiSnapshots.mounts(target)

    override fun resolveUi(target: String, base: JsonObject): JsonObject = uiSnapshots.resolve(target, base)

    override fun controlLayouts(profile: String, portrait: Boolean): JsonObject? =
        controlEntries { it["layouts"]?.jsonObject?.get("$profile|${if (portrait) "PORTRAIT" else "LANDSCAPE"}") }

    override fun controlBindings(profile: String): JsonObject? = controlEntries { it["bindings"]?.jsonObject?.get(profile) }

    override fun controlIcons(): JsonObject = controlEntries { it["icons"] } ?: JsonObject(emptyMap())

    /** The entries of every module's layouts by control id; a module's entry stands over those of the modules before it (by id). */
    private fun controlEntries(part: (JsonObject) -> JsonElement?): JsonObject? =
        controlLayoutSets.toSortedMap().values.mapNotNull { part(it) as? JsonObject }.takeIf { it.isNotEmpty() }
            ?.let { parts -> JsonObject(parts.fold(emptyMap()) { all, next -> all + next }) }

    override fun asset(moduleId: ModuleId, path: String): ByteArray? =
        packages[moduleId.value]?.takeIf { path in (it.manifest.optJSONArray("files")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()) }?.files?.get(path)

    override fun bindApplicationActions(actions: Map<String, suspend (JsonArray) -> JsonElement?>): () -> Unit =
        applicationActions.bind(actions.mapValues { (_, action) -> { args: JsonArray -> action(args) ?: JsonNull } })

    // ---- events from the app ----

    suspend fun playerEvent(event: JsonObject) = lock.withLock { PlayerEventAction(event, this).process() }

    suspend fun refresh() = lock.withLock {
        refreshSnapshots()
        refreshViews()
        publish()
    }

    suspend fun libraryImported() = refresh()

    suspend fun accountChanged() = lock.withLock {
        runtimes.keys.toList().forEach { id ->
            runCatching { extensionEvent(id, """{"type":"account-changed"}""") }.onFailure { fail(id, it) }
        }
        refreshViews()
        publish()
    }

    /** Asks the friends module (the community's own module) to open sign-in, or with [profile] the profile editor. */
    suspend fun openCommunityAccount(profile: Boolean) = lock.withLock {
        val id = "nelkano.friends"
        if (!runtimes.containsKey(id)) { messages.value = "module-unavailable"; return@withLock }
        runCatching {
            extensionEvent(id, JSONObject().put("type", "community-account").put("profile", profile).toString())
        }.onFailure { fail(id, it) }
        refreshViews()
        publish()
    }

    suspend fun runtimeEnginesChanged(engines: Set<String>) = lock.withLock {
        val event = JSONObject().put("type", "engines-changed").put("engines", JSONArray(engines.sorted())).toString()
        runtimes.keys.toList().forEach { id -> runCatching { extensionEvent(id, event) }.onFailure { fail(id, it) } }
        refreshViews()
    }

    /** Starts a diagnostic link session for a game; the returned nonce names it until [endPklinkQa]. */
    suspend fun beginPklinkQa(gameId: String): String = lock.withLock {
        check(pklinkNonce == null) { "pklink-qa-active" }
        UUID.randomUUID().toString().also { pklinkNonce = it }
    }

    suspend fun endPklinkQa() = lock.withLock { pklinkNonce = null }

    internal suspend fun profileRestored(id: String) {
        checkedCall(id, "onProfile", JSONObject().put("type", "restored").toString())
    }

    internal suspend fun validateProfile(id: String, profile: JSONObject): JSONObject =
        JSONObject(checkedCall(id, "onProfile", JSONObject().put("type", "validate").put("profile", profile).toString()).toString())
}
