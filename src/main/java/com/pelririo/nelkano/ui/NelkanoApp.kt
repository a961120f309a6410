/*
 * Builds the app's root screen from the state and callbacks passed in. While a session is active
 * only the player and the module panels compose; otherwise the main pages sit inside a gamepad
 * layer with bottom navigation, the landing page, the module browser and a stack of dialogs.
 * Navigation state (page, landing game, browser flags, chat target) lives here in remembered
 * state, and the helper functions at the end write those MutableStates so that back, the module
 * browser and module commands reset them the same way. Suspend callbacks are launched in one
 * composition scope, so they outlive the dialog or page that started them.
 */
package com.pelririo.nelkano.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.pelririo.nelkano.application.AppUpdateOwner
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityGroupAlert
import com.pelririo.nelkano.application.GalleryOwner
import com.pelririo.nelkano.application.LibraryState
import com.pelririo.nelkano.application.ModuleCatalogOwner
import com.pelririo.nelkano.application.ModuleUpdatesState
import com.pelririo.nelkano.application.RpgRtpState
import com.pelririo.nelkano.application.SavedGame
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.UsageStatisticsState
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.sdk.GameDeletionReview
import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ExtensionUi
import com.pelririo.nelkano.sdk.ModulePanel
import com.pelririo.nelkano.sdk.ModuleStatus
import com.pelririo.nelkano.sdk.UiContext
import com.pelririo.nelkano.ui.components.AppUpdateDialog
import com.pelririo.nelkano.ui.components.ApplicationCommandUi
import com.pelririo.nelkano.ui.components.GameLandingScreen
import com.pelririo.nelkano.ui.components.GamepadTextButton
import com.pelririo.nelkano.ui.components.GamepadUiLayer
import com.pelririo.nelkano.ui.components.LibraryTransfersDialog
import com.pelririo.nelkano.ui.components.LocalExtensionAssets
import com.pelririo.nelkano.ui.components.LocalSavedArtwork
import com.pelririo.nelkano.ui.components.LocalTranslations
import com.pelririo.nelkano.ui.components.LocalizedText
import com.pelririo.nelkano.ui.components.ModuleInstallReviewDialog
import com.pelririo.nelkano.ui.components.ControlEditorDialog
import com.pelririo.nelkano.ui.components.ExtensionPageRenderer
import com.pelririo.nelkano.ui.components.ModuleChatDialog
import com.pelririo.nelkano.ui.components.ModulePanelDialog
import com.pelririo.nelkano.ui.components.ModuleUpdatesNotice
import com.pelririo.nelkano.ui.components.NelkanoBottomNav
import com.pelririo.nelkano.ui.components.NelkanoDialogHost
import com.pelririo.nelkano.ui.components.PreviewAwareAlertDialog
import com.pelririo.nelkano.ui.components.rememberApplicationForegroundActions
import com.pelririo.nelkano.ui.components.pageGradient
import com.pelririo.nelkano.ui.navigation.AppDestination
import com.pelririo.nelkano.ui.navigation.MainPageSwipeHost
import com.pelririo.nelkano.ui.screens.community.CommunityChatScreen
import com.pelririo.nelkano.ui.screens.community.CommunityScreen
import com.pelririo.nelkano.ui.screens.home.HomeScreen
import com.pelririo.nelkano.ui.screens.library.LibraryScreen
import com.pelririo.nelkano.ui.screens.library.SteamLibraryUi
import com.pelririo.nelkano.ui.screens.modules.ModuleBrowserTab
import com.pelririo.nelkano.ui.screens.modules.ModulesScreen
import com.pelririo.nelkano.ui.screens.saves.SavesScreen
import com.pelririo.nelkano.ui.screens.settings.SettingsScreen
import com.pelririo.nelkano.ui.screens.settings.SteamSettingsUi
import com.pelririo.nelkano.ui.screens.settings.UsageStatisticsNotice
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The root of the app: the five main pages with the bottom navigation and page swipes, the player
 * while a game runs, the game landing page, the module browser, and the update notices and module
 * review dialog over them. Everything that needs the activity or the application graph comes in as
 * state and callbacks from MainActivity.
 */
@Composable
fun NelkanoApp(
    extensions: ExtensionUi,
    library: LibraryState,
    saves: List<SavedGame>,
    session: SessionState,
    gallery: GalleryOwner?,
    community: Community?,
    appUpdates: AppUpdateOwner,
    moduleUpdates: ModuleUpdatesState,
    moduleCatalog: ModuleCatalogOwner,
    moduleStatuses: List<ModuleStatus>,
    review: ModuleStatus?,
    deletion: GameDeletionReview?,
    rtpState: RpgRtpState,
    usageState: UsageStatisticsState?,
    browserViews: BrowserViewPreferences,
    steamLibrary: SteamLibraryUi?,
    steamSettings: SteamSettingsUi?,
    onImport: () -> Unit,
    onImportSystemFiles: () -> Unit,
    onImportRpgRtp: () -> Unit,
    onCancelImport: () -> Unit,
    onPlay: (GameDescriptor) -> Unit,
    onOpenSave: (SavedGame) -> Unit,
    engineChoices: (GameDescriptor) -> List<CoreDescriptor>,
    enginePreference: (GameDescriptor) -> String?,
    onSelectEngine: suspend (GameDescriptor, String?) -> Unit,
    onRenameGame: suspend (GameId, String) -> Unit,
    onApproveReview: suspend () -> Unit,
    onDismissReview: () -> Unit,
    onApproveDeletion: suspend () -> Unit,
    onDismissDeletion: () -> Unit,
    onCloseSession: () -> Unit,
    onDismissModuleUpdates: () -> Unit,
    onCommunityAccount: suspend (Boolean) -> Unit,
    onUsageStatisticsChoice: ((Boolean) -> Unit)?,
    onModuleOperation: suspend (String, String, Boolean) -> Unit,
    onDeleteSave: suspend (String) -> Unit,
    onDeleteSaves: suspend (List<String>) -> Unit,
    modulePanel: ModulePanel? = null,
    moduleMessage: String? = null,
    onInstallModule: () -> Unit = {},
    onModulePanelAction: suspend (String, JsonObject) -> Unit = { _, _ -> },
    onDismissModulePanel: () -> Unit = {},
    communityAlert: Pair<Int, ChatFriend>? = null,
    communityGroupAlert: CommunityGroupAlert? = null,
    onCommunityAlertHandled: () -> Unit = {},
    onCommunityNotifications: () -> Unit = {},
    player: @Composable (SessionState.Active) -> Unit,
) {
    // Jobs launched here are cancelled only when NelkanoApp leaves the composition, not when the
    // dialog, panel or page that launched them closes.
    val scope = rememberCoroutineScope()
    // The current main page is kept with rememberSaveable, so it survives recreation; landing and
    // the chat state below use plain remember and start empty again.
    var page by rememberSaveable { mutableStateOf(AppDestination.HOME) }
    // The game whose landing page covers the main pages; null means none is open.
    var landing by remember { mutableStateOf<GameDescriptor?>(null) }
    // While true, ModulesScreen replaces the page swiper and the bottom navigation is hidden.
    val modulesOpen = rememberSaveable { mutableStateOf(false) }
    // Reset together with the catalog flag by every helper that leaves the catalog or the module
    // browser.
    val coreModulesOpen = rememberSaveable { mutableStateOf(false) }
    // True while the browser shows the catalogue; back then goes through backCatalog before the
    // browser itself closes.
    val moduleCatalogOpen = rememberSaveable { mutableStateOf(false) }
    // Id of the installed module the browser should point at; showInstalledModules clears it when
    // no status carries that id.
    val focusedInstalledModule = rememberSaveable { mutableStateOf<String?>(null) }
    // Cleared together with transfersOpen when the transfers dialog closes.
    val captureGalleryOpen = rememberSaveable { mutableStateOf(false) }
    // Set from the library page's transfers action; shows LibraryTransfersDialog over the pages.
    val transfersOpen = rememberSaveable { mutableStateOf(false) }
    // Passed unchanged to CommunityChatScreen, so null is a value that screen receives.
    val chatFriend = remember { mutableStateOf<ChatFriend?>(null) }
    // With a Community present, true makes the community page show CommunityChatScreen instead of
    // CommunityScreen.
    val messagesOpen = remember { mutableStateOf(false) }
    // Group conversation target; set only from a group alert that is not an invitation and cleared
    // when the chat closes.
    val chatGroup = remember { mutableStateOf("") }
    // Set in the same callback that launches onCommunityAccount(true) for the profile edit.
    var profileEditorOpen by remember { mutableStateOf(false) }
    // The profile editor is the friends module's panel: it stays open until that panel closes.
    LaunchedEffect(modulePanel == null) { if (modulePanel == null) profileEditorOpen = false }
    // The community page, its bottom-bar entry and its swipe position exist only when a Community
    // is supplied.
    val communityEnabled = community != null
    // Pages in declaration order, leaving out COMMUNITY when it is disabled; turnPage indexes this
    // list, so swipes skip a disabled community page.
    val pages = AppDestination.entries.filterNot { it == AppDestination.COMMUNITY && !communityEnabled }
    // Every navigation first closes the landing page and the module browser, so the chosen page is
    // what actually shows.
    val navigate: (AppDestination) -> Unit = { destination ->
        landing = null
        modulesOpen.value = false
        page = destination
    }
    // Built with the same navigate as the bottom bar; the back given here only returns to HOME
    // from another page and leaves the landing page and the browser as they are.
    val foreground = rememberApplicationForegroundActions(
        extensions,
        onImport = onImport,
        onImportSystemFiles = onImportSystemFiles,
        onNavigate = navigate,
        onBack = { if (page != AppDestination.HOME) page = AppDestination.HOME },
    )
    // A tapped community alert opens its conversation (an invitation: the list that holds it) once.
    LaunchedEffect(communityAlert, communityGroupAlert) {
        // The effect restarts whenever either alert changes; with both null there is nothing to
        // open.
        if (communityAlert == null && communityGroupAlert == null) return@LaunchedEffect
        // A group alert on its own clears the friend, because communityAlert?.second is then null.
        setChatFriend(chatFriend, communityAlert?.second)
        // An invitation keeps no group target, so the chat screen opens on the list; any other
        // group alert sets its target as the conversation.
        chatGroup.value = communityGroupAlert?.takeUnless { it.invitation }?.target.orEmpty()
        // Opened before navigating, so the community page composes straight away as the chat
        // screen rather than the community overview.
        setMessagesOpen(messagesOpen, true)
        navigate(AppDestination.COMMUNITY)
        // Reported last, after all state is set; if the caller then clears both alerts, the effect
        // restarts and returns at the null check without reopening anything.
        onCommunityAlertHandled()
    }
    // Extension buttons are dispatched in the app scope, so the dispatch still completes if the
    // page that showed the button goes away.
    val onAction: (ExtensionButton) -> Unit = { button -> scope.launch { dispatchToUi(extensions, button) } }
    // Coming back to the app closes a module page left open, as the back key does.
    LifecycleStartEffect(extensions) {
        // Runs on every lifecycle start, including the first when the app is already started, and
        // again if extensions changes.
        scope.launch { closeUiForForeground(extensions) }
        // Nothing has to be undone on stop or disposal.
        onStopOrDispose {}
    }
    // Moves through the visible pages by step without wrapping: from the last page, +1 gives an
    // index outside pages.indices and nothing changes. If page is not in the list, indexOf gives
    // -1, so +1 lands on the first page and -1 does nothing.
    val turnPage: (Int) -> Unit = { step ->
        val next = pages.indexOf(page) + step
        if (next in pages.indices) page = pages[next]
    }
    // Back closes one layer per press, in this order: landing page, catalogue, module browser, and
    // only then returns to HOME and closes a module UI.
    val back: () -> Unit = {
        when {
            landing != null -> landing = null
            // In the catalogue, back first leaves a selected entry's detail view and only on a
            // later press leaves the catalogue itself.
            moduleCatalogOpen.value -> backCatalog(moduleCatalog, moduleStatuses, focusedInstalledModule, coreModulesOpen, moduleCatalogOpen)
            // Closing the browser also closes the catalogue and forgets the focused module.
            modulesOpen.value -> closeModules(moduleCatalog, modulesOpen, coreModulesOpen, moduleCatalogOpen, focusedInstalledModule)
            else -> {
                page = AppDestination.HOME
                // Only the outermost back asks extensions to close a module UI; the inner layers
                // close without telling them.
                scope.launch { closeUiForBack(extensions) }
            }
        }
    }
    // The system back key is taken only while back has something to close; on HOME with nothing
    // open, the key passes through to the activity.
    BackHandler(enabled = landing != null || modulesOpen.value || page != AppDestination.HOME, onBack = back)
    // Extensions, their locale's translations and saved artwork reach every composable below, the
    // player and module panels included.
    CompositionLocalProvider(
        LocalExtensionAssets provides extensions,
        LocalTranslations provides extensions.locale(),
        LocalSavedArtwork provides library.captureArtwork,
    ) {
        // Module panels and pages, over the main pages or over the player while a game plays.
        val modulePanels = @Composable {
            // The chat check runs first, so a chat model that also carries a viewport object still
            // opens as chat. The control editor gets no dismiss callback; it reports closing as a
            // "cancel" action. join suspends the dialog's action until onModulePanelAction has
            // returned.
            modulePanel?.let { panel ->
                // A chat panel, an editing canvas (the control editor: its model has a viewport) or a form panel. Their
                // actions run in the app's scope (a panel that closes does not cancel them) and one after the other.
                if (panel.model["layout"]?.jsonPrimitive?.content == "chat") ModuleChatDialog(panel, onAction = { action, value -> scope.launch { onModulePanelAction(action, value) }.join() }, onClose = onDismissModulePanel)
                else if (panel.model["viewport"] is JsonObject) ControlEditorDialog(panel, extensions, onAction = { action, value -> scope.launch { onModulePanelAction(action, value) }.join() })
                else ModulePanelDialog(panel, onAction = { action, value -> scope.launch { onModulePanelAction(action, value) }.join() }, onDismiss = onDismissModulePanel)
            }
            // The page a module opened, over everything else; Volver and back close it.
            extensions.uiPage()?.let { page -> ExtensionPageRenderer(page) }
        }
        // A running session replaces the whole main UI: the early return skips the pages, the
        // bottom bar and every dialog below, leaving only the player and the module panels.
        val active = session as? SessionState.Active
        if (active != null) {
            player(active)
            modulePanels()
            return@CompositionLocalProvider
        }
        // The skin's page background under every main page (the window keeps only the launch colour).
        NelkanoDialogHost(Modifier.fillMaxSize().pageGradient()) {
            // Gamepad back uses the same back chain, and its section keys turn pages the way
            // swipes do.
            GamepadUiLayer(onBack = back, onSection = turnPage) {
                Column(Modifier.fillMaxSize()) {
                    // The content box takes all the height above the bottom navigation; the
                    // landing page is drawn inside it, over the pages.
                    Box(Modifier.weight(1f)) {
                        if (modulesOpen.value) {
                            // The explore tab opens the catalogue; any other tab goes back to the
                            // installed modules through showInstalledModules, which also closes
                            // the catalogue.
                            ModulesScreen(
                                statuses = moduleStatuses,
                                catalog = moduleCatalog,
                                exploring = moduleCatalogOpen.value,
                                focused = focusedInstalledModule.value,
                                message = moduleMessage,
                                onTab = { tab ->
                                    if (tab == ModuleBrowserTab.EXPLORE) moduleCatalogOpen.value = true
                                    else showInstalledModules(moduleCatalog, moduleStatuses, focusedInstalledModule, coreModulesOpen, moduleCatalogOpen)
                                },
                                onInstall = onInstallModule,
                                onOperation = { id, action, remove -> scope.launch { onModuleOperation(id, action, remove) } },
                                onBack = { closeModules(moduleCatalog, modulesOpen, coreModulesOpen, moduleCatalogOpen, focusedInstalledModule) },
                            )
                        } else {
                            // Swiping is disabled while a landing page covers the pages.
                            MainPageSwipeHost(enabled = landing == null, onPage = turnPage) {
                                when (page) {
                                    // The home page's gallery shortcut leads to the SAVES page;
                                    // choosing a game opens its landing page rather than starting
                                    // play.
                                    AppDestination.HOME -> HomeScreen(
                                        library = library,
                                        onLibrary = { page = AppDestination.LIBRARY },
                                        onImport = foreground::importGames,
                                        saves = saves,
                                        onGame = { landing = it },
                                        extensions = extensions,
                                        onAction = onAction,
                                        onGallery = { page = AppDestination.SAVES },
                                    )
                                    AppDestination.LIBRARY -> LibraryScreen(
                                        library = library,
                                        onImport = foreground::importGames,
                                        onGame = { landing = it },
                                        extensions = extensions,
                                        onAction = onAction,
                                        steam = steamLibrary,
                                        onTransfers = { transfersOpen.value = true },
                                        browserViews = browserViews,
                                    )
                                    // Without a Community both branches are skipped and nothing
                                    // composes, which covers a page left on COMMUNITY after the
                                    // community goes away. Closing the chat clears the friend and
                                    // the group before hiding it, so the next opening starts from
                                    // the list.
                                    AppDestination.COMMUNITY -> if (community != null && messagesOpen.value) CommunityChatScreen(
                                        community, library.games, gallery, chatFriend.value, chatGroup.value,
                                        onClose = { setChatFriend(chatFriend, null); chatGroup.value = ""; setMessagesOpen(messagesOpen, false) },
                                        onNotifications = onCommunityNotifications,
                                    ) else if (community != null) CommunityScreen(
                                        community = community,
                                        games = library.games,
                                        gallery = gallery,
                                        publishRequest = null,
                                        onPublishRequestConsumed = {},
                                        onSignIn = { scope.launch { onCommunityAccount(false) } },
                                        onMessages = { setMessagesOpen(messagesOpen, true) },
                                        onGallery = { page = AppDestination.SAVES },
                                        onFriends = { setMessagesOpen(messagesOpen, true) },
                                        onEditProfile = { profileEditorOpen = true; scope.launch { onCommunityAccount(true) } },
                                        profileEditorOpen = profileEditorOpen,
                                        onChat = { friend ->
                                            setChatFriend(chatFriend, friend)
                                            setMessagesOpen(messagesOpen, true)
                                        },
                                    )
                                    // The saves page deletes through the batch callback; single
                                    // deletes reach onDeleteSave only through the module commands.
                                    AppDestination.SAVES -> SavesScreen(
                                        saves = saves,
                                        libraryGames = library.games,
                                        gallery = gallery,
                                        onOpen = onOpenSave,
                                        extensions = extensions,
                                        browserViews = browserViews,
                                        onDelete = onDeleteSaves,
                                    )
                                    // Settings gets a fresh default UiContext; only the module
                                    // commands get the landing game's id and system.
                                    AppDestination.SETTINGS -> SettingsScreen(
                                        ui = extensions,
                                        context = UiContext(),
                                        onAction = onAction,
                                        onModules = { modulesOpen.value = true },
                                        onImportSystemFiles = foreground::importSystemFiles,
                                        onCheckUpdate = { appUpdates.check(manual = true) },
                                        rtpState = rtpState,
                                        onImportRpgRtp = onImportRpgRtp,
                                        steamSettings = steamSettings,
                                        usageState = usageState,
                                        onUsageStatisticsChoice = onUsageStatisticsChoice,
                                    )
                                }
                            }
                        }
                        // Composed after the pages in the same Box, so it is drawn over them; it
                        // lists only the saves whose game id equals this game's. Rename is handed
                        // over as a suspend call for the landing screen to run, while the engine
                        // choice is launched here.
                        landing?.let { game ->
                            GameLandingScreen(
                                game = game,
                                saves = saves.filter { it.game.id == game.id },
                                onClose = { landing = null },
                                onPlay = { onPlay(game) },
                                onOpenSave = onOpenSave,
                                extensions = extensions,
                                onAction = onAction,
                                engineChoices = engineChoices(game),
                                selectedEngine = enginePreference(game),
                                onSelectEngine = { engine -> scope.launch { onSelectEngine(game, engine) } },
                                onRename = { name -> onRenameGame(game.id, name) },
                            )
                        }
                    }
                    // The bottom bar shows only on the plain main pages; when the screen is
                    // narrower than 600dp it is built in its compact form.
                    if (landing == null && !modulesOpen.value) {
                        NelkanoBottomNav(
                            selected = page,
                            compact = LocalConfiguration.current.screenWidthDp < 600,
                            extensions = extensions,
                            communityEnabled = communityEnabled,
                            bottom = true,
                            onSelect = navigate,
                        )
                    }
                }
            }
            // Closing the dialog also resets captureGalleryOpen through closeCaptureGallery.
            if (transfersOpen.value) {
                LibraryTransfersDialog(
                    local = library.importTransfer,
                    drive = null,
                    onCancelImport = onCancelImport,
                    onClose = { closeCaptureGallery(captureGalleryOpen, transfersOpen) },
                    onDrive = {},
                    extensions = extensions,
                )
            }
            // The application commands that modules call: recent game, settings, module operations,
            // deleting a save and renaming a game.
            ApplicationCommandUi(
                extensions = extensions,
                statuses = moduleStatuses,
                context = UiContext(gameId = landing?.id?.value, systemId = landing?.systemId),
                recentGame = library.recentlyPlayed.firstOrNull()?.id?.value,
                onModules = { id ->
                    focusedInstalledModule.value = id
                    modulesOpen.value = true
                    // The module page that asked is closed, so Módulos shows.
                    scope.launch { extensions.closeUiPage() }
                    // A module that is not installed is looked for in the catalogue.
                    if (id != null && moduleStatuses.none { it.descriptor.id.value == id }) moduleCatalogOpen.value = true
                    else showInstalledModules(moduleCatalog, moduleStatuses, focusedInstalledModule, coreModulesOpen, moduleCatalogOpen)
                },
                onModuleOperation = { id, action, remove -> scope.launch { onModuleOperation(id, action, remove) } },
                onDeleteSave = onDeleteSave,
                onRename = { id, name -> onRenameGame(GameId(id), name) },
            )
            // Composed on every pass, unlike the notices below, which this function shows only
            // under their own conditions.
            AppUpdateDialog(appUpdates, idle = true)
            // Asked at the start while the usage-statistics choice is undecided; the answer is the Ajustes switch.
            if (usageState != null && usageState.allowed == null && onUsageStatisticsChoice != null) {
                // The language comes from the translations' "language" entry and falls back to the
                // default UiContext's language when there is no such entry.
                UsageStatisticsNotice(LocalTranslations.current?.get("language")?.jsonPrimitive?.content ?: UiContext().language, onUsageStatisticsChoice)
            }
            // Composed only while the notice flag is set; the view action opens the module browser
            // before answering the notice.
            if (moduleUpdates.notice) {
                ModuleUpdatesNotice(
                    moduleUpdates,
                    // Viewing the updates answers the notice as "Más tarde" does.
                    onView = {
                        modulesOpen.value = true
                        onDismissModuleUpdates()
                    },
                    onDismiss = {
                        onDismissModuleUpdates()
                    },
                )
            }
            // The same module panels and module page as in a running session, here over the main
            // pages.
            modulePanels()
            // A game that could not open: its reason is shown until the player closes it.
            (session as? SessionState.Unavailable)?.let { failed ->
                PreviewAwareAlertDialog(
                    onDismissRequest = onCloseSession,
                    confirmButton = { GamepadTextButton(onClick = onCloseSession) { Text("Aceptar") } },
                    title = { LocalizedText(failed.game.title) },
                    text = { LocalizedText(failed.reason) },
                )
            }
            // The module id serves as the dialog's name; approval is launched in the app scope,
            // while dismissal runs at once.
            review?.let { status ->
                ModuleInstallReviewDialog(
                    review = status,
                    name = status.descriptor.id.value,
                    onApprove = { scope.launch { onApproveReview() } },
                    onDismiss = onDismissReview,
                )
            }
            // A module asked to delete games: nothing is deleted until the player approves.
            deletion?.let { review ->
                PreviewAwareAlertDialog(
                    onDismissRequest = onDismissDeletion,
                    confirmButton = { GamepadTextButton(onClick = { scope.launch { onApproveDeletion() } }) { Text("Eliminar") } },
                    dismissButton = { GamepadTextButton(onClick = onDismissDeletion) { Text("Cancelar") } },
                    title = { Text(if (review.titles.size == 1) "¿Eliminar este juego?" else "¿Eliminar estos juegos?") },
                    text = { Column { review.titles.forEach { LocalizedText(it) } } },
                )
            }
        }
    }
}

/** Leaves the catalog's detail view, or the catalog itself for the installed modules. */
internal fun backCatalog(
    catalog: ModuleCatalogOwner,
    statuses: List<ModuleStatus>,
    focused: MutableState<String?>,
    coreOpen: MutableState<Boolean>,
    catalogOpen: MutableState<Boolean>,
) {
    // A selected catalogue entry means its detail view is open; with none selected, back leaves
    // the catalogue for the installed modules.
    if (catalog.state.value.selected != null) catalog.back()
    else showInstalledModules(catalog, statuses, focused, coreOpen, catalogOpen)
}

/** Closes the catalog and shows the installed modules; a focused module that is gone is dropped. */
internal fun showInstalledModules(
    catalog: ModuleCatalogOwner,
    statuses: List<ModuleStatus>,
    focused: MutableState<String?>,
    coreOpen: MutableState<Boolean>,
    catalogOpen: MutableState<Boolean>,
) {
    // The catalogue is closed before the flags drop; the focused id stays only while some status
    // still has it, so focus "x" with no status for "x" becomes null.
    catalog.close()
    catalogOpen.value = false
    coreOpen.value = false
    if (statuses.none { it.descriptor.id.value == focused.value }) focused.value = null
}

/** Leaves the module browser entirely and stops any catalog work. */
internal fun closeModules(
    catalog: ModuleCatalogOwner,
    modulesOpen: MutableState<Boolean>,
    coreOpen: MutableState<Boolean>,
    catalogOpen: MutableState<Boolean>,
    focused: MutableState<String?>,
) {
    // Unlike showInstalledModules, this always clears the focused id, so reopening the browser
    // starts with no module in focus.
    catalog.close()
    modulesOpen.value = false
    coreOpen.value = false
    catalogOpen.value = false
    focused.value = null
}

/** Closes the capture gallery and the transfers dialog it may have been opened over. */
internal fun closeCaptureGallery(galleryOpen: MutableState<Boolean>, transfersOpen: MutableState<Boolean>) {
    // Both flags are always cleared, whichever of the two was open.
    galleryOpen.value = false
    transfersOpen.value = false
}

/**
 * The single writer of the chat friend, shared by the alert effect and the chat and community
 * callbacks.
 */
internal fun setChatFriend(state: MutableState<ChatFriend?>, value: ChatFriend?) {
    state.value = value
}

/**
 * The single writer of the messages flag, which decides between the chat screen and the community
 * overview.
 */
internal fun setMessagesOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setPendingFriendChat(state: MutableState<Pair<Int, ChatFriend>?>, value: Pair<Int, ChatFriend>?) {
    state.value = value
}

/** The friend a panel row stands for: the uid that its friend-chat action sends. */
internal fun JsonObject.friendUid(): Int? =
    (this["actions"] as? JsonArray)?.firstNotNullOfOrNull { action ->
        action.jsonObject.takeIf { it["actionId"]?.jsonPrimitive?.content == "host-community-friend-chat" }
            ?.get("value")?.jsonObject?.get("uid")?.jsonPrimitive?.intOrNull
    }
