/*
 * Runs the app's community jobs end to end under Robolectric against a local server object,
 * checking both what appears on screen and what the server recorded. The rule chain points both
 * transport origins at that server and registers two adult accounts. Except in the two sign-in
 * tests, it signs the first account in before the activity launches. Tests reach the page through
 * openCommunity or openMessages, act as the second user through bea(), and step the main looper's
 * clock where a timed loop decides when data appears.
 */
package com.pelririo.nelkano.ui.screens.community

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityDraft
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.community.CommunityDeviceCrypto
import com.pelririo.nelkano.community.CommunityTransport
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.VideoScreen
import com.google.firebase.messaging.RemoteMessage
import com.pelririo.nelkano.modular.CommunityMessagingService
import com.pelririo.nelkano.modular.MainActivity
import com.pelririo.nelkano.modular.NelkanoApplication
import com.pelririo.nelkano.platform.android.AndroidAccountGateway
import com.pelririo.nelkano.platform.android.AndroidCommunity
import com.pelririo.nelkano.platform.android.AndroidGameImporter
import com.pelririo.nelkano.platform.android.AndroidGameLibrary
import com.pelririo.nelkano.platform.android.AndroidGameResources
import com.pelririo.nelkano.platform.android.NelkanoAccountTransport
import com.pelririo.nelkano.platform.android.TestDocuments
import com.pelririo.nelkano.platform.android.androidCommunityBase64
import com.pelririo.nelkano.stubs.CommunityStandInServer
import java.io.File
import java.security.KeyPairGenerator
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config

/**
 * The community jobs from the program's start, on the Comunidad page, against the local stand-in
 * server. Signing in to the Nelkano account is the friends module's form (see the first test); the
 * other tests start with Ana signed in, and the page then authorizes the community itself. Bea, the
 * other user, acts through the program's own community classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CommunityUiJobsTest {
    /**
     * A fresh server for each test instance. Its users, posts, comments, reports, files, devices,
     * pushDevices and alerts are read back by the assertions.
     */
    private val server = CommunityStandInServer()
    /**
     * This is not a rule field of its own. It runs inside the chain below, so the origins and
     * accounts are set up before MainActivity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // Both origins are assigned before any account or community call runs, so every
                // request made during the test goes to this server.
                NelkanoAccountTransport.ORIGIN = server.origin
                CommunityTransport.origin = server.origin
                val app = ApplicationProvider.getApplicationContext<NelkanoApplication>()
                // Both accounts are registered in every test, so the second user exists even where
                // the test starts signed out.
                listOf("ana", "bea").forEach { register(app.account(), it) }
                // The sign-in and new-account tests start signed out; the others start with Ana's account.
                if (description.methodName !in setOf("signsInAndOutThroughTheFriendsModule", "createsAnAccountThroughTheFriendsModule")) {
                    // Tests are told apart by method name, so renaming either sign-in test makes
                    // it start signed in.
                    signIn(app.account(), "ana@example.com")
                }
                // The finally block closes the server and uninstalls the key store even when the
                // test throws.
                try { base.evaluate() } finally { server.close(); TestCommunityKeyStore.uninstall() }
            }
        }
    }.around(compose).around(com.pelririo.nelkano.modular.UsageNoticeAnswer(compose))

    /**
     * Logs in straight through account.login with the password that register set. runBlocking
     * makes the call finish before the caller goes on.
     */
    private fun signIn(account: AndroidAccountGateway, email: String) = runBlocking {
        account.call("test", "account.login", JSONArray().put(JSONObject().put("email", email).put("password", "secreto1")))
    }

    /** An adult's account, made the way the account form sends it. */
    private fun register(account: AndroidAccountGateway, name: String) = runBlocking {
        // The call takes a JSON array whose single object carries the fields. Both password fields
        // hold secreto1, the value signIn later sends.
        account.call("test", "account.register", JSONArray().put(JSONObject().put("name", name).put("email", "$name@example.com")
            .put("password", "secreto1").put("password_confirm", "secreto1").put("terms", true).put("birth_date", "1990-05-01")))
    }

    /**
     * single throws unless exactly one registered user has this email, so a missing or duplicated
     * account fails the test at this point.
     */
    private fun uid(email: String) = server.users.single { it.email == email }.uid

    /** Bea, signed in and authorized, with the rules accepted. */
    private fun bea(): AndroidCommunity = runBlocking {
        val context = compose.activity.application
        val account = AndroidAccountGateway(context).also { signIn(it, "bea@example.com") }
        // Each call makes a new 2048-bit RSA pair to serve as this device's community key.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        AndroidCommunity(context, account, { null }, { "" }) { CommunityDeviceCrypto(pair, androidCommunityBase64) }.apply {
            refreshAccount()
            authorize()
            // Any failure from requireRules is ignored. The call matters for the pendingRules it
            // leaves behind, which checkNotNull insists on before they are accepted.
            runCatching { requireRules(uid("bea@example.com")) }
            acceptRules(checkNotNull(pendingRules.value))
        }
    }

    /**
     * Matches nodes whose semantics Role is Button, so a tap by text skips plain labels that carry
     * the same words.
     */
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /** Taps the button showing [text] (or, by [label], an icon button) once it is on screen. */
    private fun tap(text: String? = null, label: String? = null) {
        // text takes precedence when both arguments are given. With neither, checkNotNull throws.
        val matcher = text?.let { hasText(it) and isButton } ?: hasContentDescription(checkNotNull(label))
        waitFor(matcher)
        // onNode needs exactly one match, so two buttons with the same text make the tap fail.
        compose.onNode(matcher).performClick()
    }

    /**
     * waitUntil throws a timeout exception when the ten seconds run out, and that failure is what
     * a missing node produces.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /** Opens the Comunidad page and authorizes the community with the signed-in account. */
    private fun openCommunity() {
        // The first tap of a Robolectric window only enters touch mode (see MainActivityTest).
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        compose.onNode(hasText("Comunidad") and isSelectable()).performClick()
        // Authorization is started by this button, and Publicar appearing marks the feed as
        // loaded.
        tap("Autorizar en korvelo.example")
        waitFor(hasText("Publicar"))
    }

    /**
     * Signed out, the page asks to sign in: its "Iniciar sesión" opens the bundled friends module's form, whose Entrar
     * waits for both fields and sends what was typed to account.login. The page follows the account on the next pass
     * of the minute refresh loop; Ajustes' "Cerrar sesión" (the same module) signs out again.
     */
    @Test
    fun signsInAndOutThroughTheFriendsModule() {
        val app = compose.activity.application as NelkanoApplication
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        compose.onNode(hasText("Comunidad") and isSelectable()).performClick()
        tap("Iniciar sesión")
        waitFor(hasText("Correo electrónico"))
        val entrar = hasText("Entrar") and isButton
        // Entrar stays disabled with both fields empty, and again below with only the email filled
        // in.
        compose.onNode(entrar).assertIsNotEnabled()
        // The email field is the first editable node and the password field the second.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ana@example.com")
        compose.onNode(entrar).assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("incorrecta")
        tap("Entrar")
        waitFor(hasText("Correo o contraseña incorrectos"))
        // A failed login leaves the account's uid null.
        assertEquals(null, app.account().uid.value)
        waitFor(entrar and isEnabled()) // the form is busy until the module has answered
        // The text is replaced rather than typed, so the wrong password is overwritten instead of
        // added to.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("secreto1")
        tap("Entrar")
        // The account's uid is checked directly, because the page only follows it on a later
        // refresh pass.
        compose.waitUntil(10_000) { app.account().uid.value != null }
        assertEquals(uid("ana@example.com"), app.account().uid.value)
        awaitAfterRefresh(hasText("Autorizar en korvelo.example"))
        tap("Autorizar en korvelo.example")
        waitFor(hasText("Publicar"))

        compose.onNode(hasText("Ajustes") and isSelectable()).performClick()
        waitFor(hasText("Cerrar sesión"))
        // Cerrar sesión can lie below the window, so it is scrolled to before the tap.
        compose.onNode(hasText("Cerrar sesión")).performScrollTo().performClick()
        compose.waitUntil(10_000) { app.account().uid.value == null }
        compose.onNode(hasText("Comunidad") and isSelectable()).performClick()
        awaitAfterRefresh(hasText("Inicia sesión para ver Comunidad."))
    }

    /**
     * Signed out, the sign-in form's "Crear cuenta" opens the friends module's new-account form: it waits for the
     * fields account.register needs, an unticked terms box is refused on the form with nothing registered, and once
     * ticked (what was typed stays) the new account is made and signed in, and Comunidad goes on as after a sign-in.
     */
    @Test
    fun createsAnAccountThroughTheFriendsModule() {
        val app = compose.activity.application as NelkanoApplication
        compose.onNode(hasText("Inicio") and isSelectable()).performClick()
        compose.onNode(hasText("Comunidad") and isSelectable()).performClick()
        tap("Iniciar sesión")
        tap("Crear cuenta")
        waitFor(hasText("Repite la contraseña"))
        val crear = hasText("Crear cuenta") and isButton
        compose.onNode(crear).assertIsNotEnabled()
        // The five editable nodes, in tree order, take the name, the email, the password, its
        // repeat and the birth date.
        listOf("carla", "carla@example.com", "secreto1", "secreto1", "1995-03-02").forEachIndexed { field, text ->
            compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)
        }
        tap("Crear cuenta")
        waitFor(hasText("Completa el formulario y acepta los términos"))
        assertEquals(listOf("ana@example.com", "bea@example.com"), server.users.map { it.email })
        waitFor(crear and isEnabled())
        // The only toggleable node on the form is the terms box.
        compose.onNode(isToggleable()).performClick()
        tap("Crear cuenta")
        compose.waitUntil(10_000) { app.account().uid.value != null }
        assertEquals(uid("carla@example.com"), app.account().uid.value)
        // The server stored the typed name and birth date unchanged.
        assertEquals(listOf("carla", "1995-03-02"), server.user(uid("carla@example.com")).let { listOf(it.name, it.birthDate) })
        awaitAfterRefresh(hasText("Autorizar en korvelo.example"))
        tap("Autorizar en korvelo.example")
        waitFor(hasText("Publicar"))
    }

    /** Waits for [matcher], letting the minute refresh loop run in between. */
    private fun awaitAfterRefresh(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        // Each poll moves the main looper's clock a full minute, so the minute refresh loop gets a
        // pass between checks. The ten-second limit bounds real time, not these simulated minutes.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun authorizesSeesTheFeedReactsAndReportsAPost() {
        // The post is published before the page opens, so the feed's first load includes it.
        val post = runBlocking { bea().publish(CommunityDraft("Hola a todos", CommunityAudience.EVERYONE, null, null)) }
        openCommunity()
        waitFor(hasText("Hola a todos"))

        // The like button waits for the post's reaction to load.
        waitFor(hasContentDescription("Me gusta") and isEnabled())
        tap(label = "Me gusta")
        waitFor(hasContentDescription("Quitar Me gusta"))
        // The like is stored as the signed-in user's uid in the post's likes set, and removing it
        // empties the set.
        assertEquals(setOf(uid("ana@example.com")), server.posts.single().likes)
        tap(label = "Quitar Me gusta")
        waitFor(hasContentDescription("Me gusta"))
        assertTrue(server.posts.single().likes.isEmpty())

        tap(label = "Opciones de la publicación")
        // hasClickAction picks the menu item rather than any other text that reads the same.
        compose.onNode(hasText("Denunciar publicación") and hasClickAction()).performClick()
        tap("Spam")
        tap("Enviar denuncia")
        waitFor(hasText("Denuncia enviada para revisión."))
        val report = server.reports.single()
        // The single report carries action, kind, target and reason. The target is the post's node
        // id as a string.
        assertEquals(listOf("content-report", "post", post.nodeId.toString(), "spam"),
            listOf("action", "kind", "target", "reason").map(report::getString))
    }

    @Test
    fun publishesAfterTheRulesCommentsAndDeletesOwnPost() {
        openCommunity()
        tap("Publicar")
        // The composer's field comes after the feed's search box.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Mi primera partida")
        // Both the feed's button and the composer's confirm read Publicar. The last clickable one
        // is the composer's.
        compose.onAllNodes(hasText("Publicar") and hasClickAction()).onLast().performClick()
        // The rules are not yet accepted: the notice opens, and publishing goes through once they are.
        tap("Aceptar las normas")
        waitGone(hasText("Aceptar las normas"))
        compose.onAllNodes(hasText("Publicar") and hasClickAction()).onLast().performClick()
        waitGone(hasText("Crear publicación"))
        // Excluding editable nodes keeps the composer's field out of the match, so only the post
        // shown in the feed counts.
        waitFor(hasText("Mi primera partida") and !hasSetTextAction())
        // The server keeps the text under attributes, in body.value.
        assertEquals("Mi primera partida", server.posts.single().attributes.getJSONObject("body").getString("value"))

        // The post's comment count doubles as the button that opens its comments.
        tap("0 comentarios")
        waitFor(hasText("Comentarios"))
        // A blank comment can't be sent: the button stays off and nothing reaches the server.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNode(hasContentDescription("Añadir comentario")).assertIsNotEnabled()
        assertTrue(server.comments.isEmpty())
        // The spaces are replaced, so the comment sent is exactly ¡Buena!.
        compose.onNode(hasSetTextAction()).performTextReplacement("¡Buena!")
        tap(label = "Añadir comentario")
        waitFor(hasText("¡Buena!") and !hasSetTextAction())
        assertEquals(listOf("¡Buena!"), server.comments.map { it.body })

        tap(label = "Opciones de la publicación")
        compose.onNode(hasText("Eliminar publicación") and hasClickAction()).performClick()
        tap("Eliminar")
        waitGone(hasText("Mi primera partida"))
        assertTrue(server.posts.isEmpty())
    }

    @Test
    fun publishesAPictureFromTheGallery() {
        val app = compose.activity.application as NelkanoApplication
        // A game in the library with one capture in its gallery.
        val pick = TestDocuments.install(File(app.cacheDir, "picked"))
        val rom = ByteArray(0x8000) { (it * 7).toByte() }.also { it[0x100] = 0 }
        runBlocking {
            // importGames takes Uri strings wrapped in ResourceRef, and single requires that
            // exactly one game was imported.
            val game = AndroidGameImporter(app, AndroidGameLibrary(app))
                .importGames(listOf(ResourceRef(pick("Tetris.gb", rom).toString()))).single()
            app.library().refresh()
            // A 4 by 3 capture, 12 pixels all of one colour, is stored for that game's id.
            AndroidGameResources(app).capture(game.id, VideoScreen(4, 3, IntArray(12) { 0xFFFF0000.toInt() }))
        }
        openCommunity()
        // Ana has accepted the rules (the notice itself is the test above).
        runBlocking {
            // Same rule acceptance as in bea(), done here for the signed-in user through the
            // application's community.
            runCatching { app.community().requireRules(uid("ana@example.com")) }
            app.community().acceptRules(checkNotNull(app.community().pendingRules.value))
        }
        tap("Publicar")
        tap("Galería de Nelkano")
        // The attach button is tapped only once it is enabled.
        waitFor(hasText("Adjuntar a la publicación") and isEnabled())
        tap("Adjuntar a la publicación")
        waitGone(hasText("Adjuntar a la publicación"))
        waitFor(hasText("Captura de Nelkano"))
        compose.onAllNodes(hasText("Publicar") and hasClickAction()).onLast().performClick()
        // The comment count appears once the new post is in the feed.
        waitFor(hasText("0 comentarios"))
        val image = checkNotNull(server.posts.single().image)
        // The upload is stored under the post's image id plus .jpg, and it must not be empty.
        assertTrue(server.files.getValue("$image.jpg").isNotEmpty())
    }

    @Test
    fun opensAnAuthorFollowsBlocksAndReports() {
        runBlocking { bea().publish(CommunityDraft("Hola a todos", CommunityAudience.EVERYONE, null, null)) }
        // The server-side user object is read again after each step, so its friends and blocked
        // sets show the live state.
        val ana = server.user(uid("ana@example.com"))
        val beaUid = uid("bea@example.com")
        openCommunity()
        waitFor(hasText("Hola a todos"))
        // Tapping the author's name on the post opens that author's profile.
        tap("bea")
        tap("Agregar amigo")
        waitFor(hasText("Invitación enviada"))
        // The friends set holds the second user's uid as soon as the invitation is sent.
        assertEquals(setOf(beaUid), ana.friends)

        tap("Bloquear")
        tap("Bloquear usuario")
        // A closing dialog's layer takes taps until it is gone.
        waitGone(hasText("Bloquear usuario"))
        assertEquals(setOf(beaUid), ana.blocked)
        // Blocking hides the author's post from the feed, and unblocking shows it again.
        waitGone(hasText("Hola a todos"))
        tap("Desbloquear")
        tap("Desbloquear usuario")
        waitGone(hasText("Desbloquear usuario"))
        waitFor(hasText("Hola a todos"))
        assertTrue(ana.blocked.isEmpty())

        tap("Informar")
        tap("Acoso o amenazas")
        tap("Enviar denuncia")
        waitFor(hasText("Denuncia enviada para revisión."))
        // A user report carries kind user, the blocked user's uid as target, and harassment as
        // reason.
        assertEquals(listOf("user", beaUid.toString(), "harassment"),
            listOf("kind", "target", "reason").map(server.reports.single()::getString))
    }

    /** The profile's Editar perfil opens the friends module's profile; the featured game, hidden meanwhile, is back once it closes. */
    @Test
    fun theFeaturedGameIsBackOnceTheProfileEditorCloses() {
        val app = compose.activity.application as NelkanoApplication
        openCommunity()
        // The featured game is set through the community API rather than the UI, so the profile
        // shows it from the start.
        runBlocking { app.community().setFeaturedGame(CommunityGame("tetris", "Tetris")) }
        tap(label = "Mi perfil")
        waitFor(hasText("Juego destacado"))
        tap("Editar perfil")
        waitFor(hasText("ana · ana@example.com"))
        waitGone(hasText("Juego destacado"))
        // More than one Cerrar can be on screen, and the last in the tree belongs to the profile
        // editor.
        compose.onAllNodes(hasText("Cerrar")).onLast().performClick()
        waitGone(hasText("ana · ana@example.com"))
        waitFor(hasText("Juego destacado"))
    }

    /** Bea befriends Ana (the stand-in accepts at once); her first mailbox pull registers her device. */
    private fun beaAsFriend(): AndroidCommunity = bea().also {
        // requestFriend goes out first, then chat.receive pulls the mailbox, which is the pull
        // that registers the device.
        runBlocking { it.requestFriend(CommunityProfile("", "ana", uid("ana@example.com"))); it.chat.receive() }
    }

    /**
     * Comunidad → Mi perfil → Mensajes; the friend list follows on the next pass of the chat session (a minute).
     * Chats need the device's key store (see TestCommunityKeyStore): it comes once the page is authorized, since
     * with it the chat loops started by the activity would fetch the community token on their own.
     */
    private fun openMessages() {
        openCommunity()
        TestCommunityKeyStore.install()
        tap(label = "Mi perfil")
        tap("Mensajes")
        compose.waitUntil(10_000) {
            // The clock moves a minute on each poll, so the chat session's pass can bring the
            // friend list in.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            compose.onAllNodes(hasText("bea") and isButton).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun exchangesDirectMessagesWithAFriend() {
        val app = compose.activity.application as NelkanoApplication
        // The friendship is made before the messages page opens, so the list contains the friend.
        val bea = beaAsFriend()
        val anaUid = uid("ana@example.com")
        openMessages()
        tap("bea")
        compose.onNode(hasSetTextAction()).performTextInput("¿Jugamos?")
        tap(label = "Enviar mensaje")
        waitFor(hasText("¿Jugamos?") and !hasSetTextAction())
        runBlocking { bea.chat.receive() }
        // The message arrives with the sender's uid as peer and outgoing false.
        assertEquals(listOf("¿Jugamos?", anaUid, false), bea.chat.state.value.messages.single().let { listOf(it.body, it.peer, it.outgoing) })

        runBlocking { bea.chat.send(ChatFriend(anaUid, "ana"), "¡Vale!") }
        // Ana's mailbox is pulled every five seconds; the open conversation shows the reply and reads it.
        compose.waitUntil(10_000) {
            // Each poll moves the clock five seconds, one mailbox pull each time.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            compose.onAllNodes(hasText("¡Vale!")).fetchSemanticsNodes().isNotEmpty()
        }
        // all holds on an empty list too. The previous wait has already put the reply on screen,
        // so here it means every message is marked read.
        compose.waitUntil(10_000) { app.community().chat.state.value.messages.all { it.read } }
    }

    @Test
    fun createsAGroupInvitesAndReadsItsMessages() {
        val app = compose.activity.application as NelkanoApplication
        // groups is nullable, and checkNotNull fails the test if the community has none.
        val beaGroups = checkNotNull(beaAsFriend().groups)
        openMessages()
        // Ana has accepted the rules (the notice itself is the publishing test).
        runBlocking {
            runCatching { app.community().requireRules(uid("ana@example.com")) }
            app.community().acceptRules(checkNotNull(app.community().pendingRules.value))
        }
        // On this page the only editable node is the new group's name field.
        compose.onNode(hasSetTextAction()).performTextInput("Equipo")
        tap("Crear grupo")
        tap(label = "Opciones del grupo")
        tap("Invitar")
        // Invitado replaces the invite action once the invitation has gone out.
        waitFor(hasText("Invitado"))
        tap(label = "Cerrar")
        waitGone(hasText("Invitar amigos"))
        runBlocking {
            beaGroups.refresh()
            val invitation = beaGroups.state.value.invitations.single()
            // The single pending invitation is accepted, then the other user posts in its group.
            beaGroups.reply(invitation.id, true)
            beaGroups.send(invitation.groupId, "¡Hola, equipo!")
        }
        // Opening the group from the list pulls its messages; the open conversation reads them.
        tap(label = "Volver")
        tap("Equipo")
        waitFor(hasText("¡Hola, equipo!"))
        compose.waitUntil(10_000) { app.community().groups.state.value.messages.all { it.read } }

        compose.onNode(hasSetTextAction()).performTextInput("¡Bienvenida!")
        tap(label = "Enviar mensaje")
        waitFor(hasText("¡Bienvenida!") and !hasSetTextAction())
        runBlocking { beaGroups.syncMessages() }
        // After a sync, the other user's copy holds the welcome message, with the signed-in user's
        // uid as sender.
        assertTrue(beaGroups.state.value.messages.any { it.body == "¡Bienvenida!" && it.senderUid == uid("ana@example.com") })
    }

    @Test
    fun aPushAlertOpensItsGroupInvitation() {
        val anaUid = uid("ana@example.com")
        val bea = bea()
        val groups = checkNotNull(bea.groups)
        runBlocking {
            bea.requestFriend(CommunityProfile("", "ana", anaUid))
            groups.invite(groups.create("Equipo").id, anaUid)
        }
        // The single alert owned by the signed-in user is taken, and its key is the id carried in
        // the intent's Uri.
        val alert = server.alerts.entries.single { it.value.getInt("owner") == anaUid }.key
        // A tapped notification reaches the running activity as a new intent.
        compose.runOnUiThread {
            // onNewIntent is called on the UI thread, the thread activity callbacks expect.
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse("nelkano-chat-alert://group/$alert")))
        }
        // The activity resolves it off the screen's frames (the main looper is run); the Comunidad page opens the
        // messages with the invitation.
        compose.waitUntil(10_000) {
            // idle runs the tasks already queued without moving the clock.
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasText("te invita a Equipo", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(hasText("Mensajes")).assertExists()
    }

    @Test
    fun theProfileCountsUnreadMessages() {
        val bea = beaAsFriend()
        val anaUid = uid("ana@example.com")
        openCommunity()
        TestCommunityKeyStore.install()
        // Ana's mailbox loop registers her device; Bea's message then reaches it and is pulled every five seconds.
        compose.waitUntil(10_000) { Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); server.devices.any { it.uid == anaUid } }
        runBlocking { bea.chat.send(ChatFriend(anaUid, "ana"), "¿Jugamos?") }
        tap(label = "Mi perfil")
        compose.waitUntil(10_000) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // The profile's badge describes the count, and one unread message gives 1
            // notificaciones pendientes.
            compose.onAllNodes(hasContentDescription("1 notificaciones pendientes")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun anAlertIsShownOnceAlertsAreTurnedOn() {
        val app = compose.activity.application as NelkanoApplication
        val anaUid = uid("ana@example.com")
        val groups = checkNotNull(beaAsFriend().groups)
        // Granting POST_NOTIFICATIONS lets the app post the alert that is checked at the end.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openMessages()
        tap("Avisos")
        // Turning alerts on registers the device's push token for Ana.
        compose.waitUntil(10_000) { server.pushDevices.any { it.getInt("uid") == anaUid && !it.isNull("token") } }
        runBlocking { groups.invite(groups.create("Equipo").id, anaUid) }
        val alert = server.alerts.entries.single { it.value.getInt("owner") == anaUid }.key
        // The binding of the most recent push device registration goes into the message data with
        // the alert id.
        val binding = server.pushDevices.last().getString("binding")
        // The service is created through Robolectric, and onMessageReceived is called directly
        // with a data-only message.
        Robolectric.setupService(CommunityMessagingService::class.java)
            .onMessageReceived(RemoteMessage(mapOf("alert" to alert, "binding" to binding, "kind" to "invite")))
        // Exactly one notification must have been posted, and its title names the invitation.
        val shown = Shadows.shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Nueva invitación", Shadows.shadowOf(shown).contentTitle)
    }
}
