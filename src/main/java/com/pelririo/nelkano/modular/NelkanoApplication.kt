/*
 * Holds the process-wide services of the app: lazily created usage statistics, community
 * notifications and Steam components, plus one AppGraph that the synchronized graph() method
 * builds on first demand. Every accessor routes through graph(), so whichever accessor runs first
 * builds the graph. A call made under another uid, or on Android P and later from a process other
 * than the main one, throws IllegalStateException. Background extension work may build the graph
 * in background-only mode, and the next foreground accessor call promotes that graph. Community
 * push registration is synced through a top-level helper, and again on the IO dispatcher when the
 * activity resumes.
 */
package com.pelririo.nelkano.modular

import android.app.Application
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.pelririo.nelkano.application.AppUpdateOwner
import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.application.GbaLocalLinkPrototypeLaunch
import com.pelririo.nelkano.application.LibraryOwner
import com.pelririo.nelkano.application.ModuleCatalogOwner
import com.pelririo.nelkano.application.ModuleUpdatesOwner
import com.pelririo.nelkano.application.RpgRtpLibrary
import com.pelririo.nelkano.application.SaveLibraryOwner
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.SpectatorOperations
import com.pelririo.nelkano.application.UsageStatistics
import com.pelririo.nelkano.extensions.NativeEngineOperations
import com.pelririo.nelkano.extensions.SharedConsoleOperations
import com.pelririo.nelkano.extensions.runtime.android.AndroidExtensionOwner
import com.pelririo.nelkano.extensions.runtime.android.ExtensionTaskBackgroundHost
import com.pelririo.nelkano.platform.android.AndroidAccountGateway
import com.pelririo.nelkano.platform.android.AndroidCameraAuthorization
import com.pelririo.nelkano.platform.android.AndroidCommunity
import com.pelririo.nelkano.platform.android.AndroidGameTransferStore
import com.pelririo.nelkano.platform.android.AndroidGamepadOperations
import com.pelririo.nelkano.platform.android.AndroidMicrophoneAuthorization
import com.pelririo.nelkano.platform.android.AndroidModuleDocuments
import com.pelririo.nelkano.platform.android.AndroidModuleSecretStore
import com.pelririo.nelkano.platform.android.AndroidPatchOperations
import com.pelririo.nelkano.platform.android.AndroidSpectatorReceiver
import com.pelririo.nelkano.platform.android.AndroidStreamingOperations
import com.pelririo.nelkano.platform.android.AndroidSystemFiles
import com.pelririo.nelkano.platform.android.androidUsageStatistics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import steam.android.AndroidSteamClient
import steam.android.AndroidSteamDownloads
import steam.android.AndroidSteamLibrary
import steam.android.AndroidSteamSignIn

/** Application-scoped owner of the lazily built application graph. */
class NelkanoApplication : Application(), ExtensionTaskBackgroundHost {
    /**
     * Null until the first graph() call; it is read and written only inside the synchronized
     * graph(), so one instance is built and then reused.
     */
    private var graph: AppGraph? = null
    /**
     * The system property wins whenever it is set, because the elvis operator only falls back on
     * null. A property set to an empty string therefore yields null here, even when the build
     * config holds an endpoint.
     */
    internal val usageStatistics: UsageStatistics? by lazy {
        (System.getProperty("nelkano.usage.endpoint") ?: BuildConfig.USAGE_ENDPOINT)
            .takeIf(String::isNotEmpty)
            ?.let { androidUsageStatistics(this, it, "usage_statistics") }
    }
    /**
     * Created on first access, for example when syncCommunityNotifications runs.
     */
    internal val communityNotifications: CommunityNotifications by lazy {
        CommunityNotifications(this)
    }

    /**
     * The same sign-in instance is passed into steamLibrary, so the library and the UI share one
     * object.
     */
    internal val steamSignIn: AndroidSteamSignIn by lazy {
        AndroidSteamSignIn(this)
    }

    /**
     * Forcing this property also initializes steamSignIn. clearLegacySecret is a bound reference
     * to clear on a fresh AndroidModuleSecretStore.
     */
    internal val steamLibrary: AndroidSteamLibrary by lazy {
        AndroidSteamLibrary(
            context = this,
            signIn = steamSignIn,
            clearLegacySecret = AndroidModuleSecretStore(this)::clear,
        )
    }

    /**
     * Builds its own AndroidModuleSecretStore, a separate instance from the one bound into
     * steamLibrary.
     */
    internal val steamClient: AndroidSteamClient by lazy {
        AndroidSteamClient(steamLibrary, AndroidModuleSecretStore(this))
    }

    /**
     * The first access initializes steamLibrary, steamClient and steamSignIn in turn.
     */
    internal val steamDownloads: AndroidSteamDownloads by lazy {
        AndroidSteamDownloads(this, steamLibrary, steamClient)
    }

    /**
     * Builds the application graph once, and only inside the app's own main process. A graph
     * first built for background work is moved to the foreground on the next foreground request.
     */
    @Synchronized
    private fun graph(backgroundOnly: Boolean = false): AppGraph {
        // Throws IllegalStateException when the calling process runs under a uid other than the
        // app's.
        check(Process.myUid() == applicationInfo.uid) { "application-graph-unavailable" }
        // On API 28 and later, a secondary process of this package has a name different from
        // packageName, so it is rejected too. Before P, only the uid check applies.
        check(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                getProcessName() == packageName,
        ) { "application-graph-unavailable" }
        // For an existing graph, only a foreground request against a background-built graph
        // triggers promotion. A background request returns the graph unchanged.
        graph?.let {
            if (!backgroundOnly && backgroundGraph) {
                backgroundGraph = false
                it.engineInstaller.enterForeground()
                // Launched on the graph's scope rather than awaited, so graph() returns before the
                // extensions finish entering the foreground.
                it.scope.launch { it.extensions.enterForeground() }
            }
            return it
        }
        val startedAt = SystemClock.elapsedRealtime()
        // backgroundGraph records how the graph was first built, so a later foreground request
        // knows it must promote it.
        return AppGraph(this, backgroundOnly = backgroundOnly)
            .also {
                graph = it
                backgroundGraph = backgroundOnly
            }
            .also { Log.i("NelkanoStartup", "Application graph prepared in ${SystemClock.elapsedRealtime() - startedAt} ms") }
    }

    /**
     * Each accessor below calls graph() with backgroundOnly false: the first such call builds a
     * foreground graph, and a call after background work promotes it.
     */
    internal fun moduleDocuments(): AndroidModuleDocuments = graph().moduleDocuments

    internal fun microphoneAuthorization(): AndroidMicrophoneAuthorization = graph().microphoneAuthorization

    internal fun cameraAuthorization(): AndroidCameraAuthorization = graph().cameraAuthorization

    /**
     * Forwards the flag to the graph on every call instead of returning a member.
     */
    internal fun coreCameraForeground(value: Boolean) = graph().coreCameraForeground(value)

    internal fun appUpdates(): AppUpdateOwner = graph().appUpdates

    internal fun moduleCatalog(): ModuleCatalogOwner = graph().moduleCatalog

    internal fun moduleUpdates(): ModuleUpdatesOwner = graph().moduleUpdates

    internal fun streaming(): AndroidStreamingOperations = graph().streaming

    internal fun spectator(): SpectatorOperations<AndroidSpectatorReceiver> = graph().spectator

    internal fun sharedConsole(): SharedConsoleOperations = graph().sharedConsole

    internal fun gamepads(): AndroidGamepadOperations = graph().gamepads

    internal fun patches(): AndroidPatchOperations = graph().patches

    internal fun reports() = graph().reports

    internal fun account(): AndroidAccountGateway = graph().account

    internal fun community(): AndroidCommunity = graph().community

    internal fun library(): LibraryOwner = graph().library

    internal fun gameTransfers(): AndroidGameTransferStore = graph().transferStore

    internal fun savedGames(): SaveLibraryOwner = graph().savedGames

    internal fun systemFiles(): AndroidSystemFiles = graph().systemFiles

    internal fun rpgRtp(): RpgRtpLibrary = graph().rpgRtp

    internal fun extensions(): AndroidExtensionOwner = graph().extensions

    internal fun sessions(): SessionOwner = graph().sessions

    internal fun pklinkQa(): PklinkQaSession = graph().pklinkQa

    /**
     * True only while a graph built for background work has not yet been promoted. It is read and
     * written under the graph() monitor.
     */
    private var backgroundGraph = false

    /**
     * Returns true without running any tasks while a session is not Idle; otherwise it returns the
     * result of runBackgroundTasks.
     */
    override suspend fun runExtensionBackgroundTasks(): Boolean {
        val graph = graph(backgroundOnly = true)
        // Suspends until startupReady emits true; first { it } skips every false value.
        graph.extensions.startupReady.first { it }
        if (graph.sessions.state.value !is SessionState.Idle) return true
        return graph.extensions.runBackgroundTasks()
    }

    internal fun engines(): CoreRegistry = graph().engines

    internal fun engineOperations(): NativeEngineOperations = graph().engineOperations

    internal fun gbaLocalLinkPrototype(): GbaLocalLinkPrototypeLaunch = graph().gbaLocalLinkPrototype

    /** Registers or withdraws this device's push binding for the signed-in community account. */
    internal suspend fun refreshCommunityNotifications() = syncCommunityNotifications(this)

    /**
     * Runs when the activity resumes: notification permission and channel settings may have been
     * changed in the system settings while the app was away, so the push registration is synced again.
     */
    internal suspend fun syncAfterResume() = withContext(Dispatchers.IO) { refreshCommunityNotifications() }
}
