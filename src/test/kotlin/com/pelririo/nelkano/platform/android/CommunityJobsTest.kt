package com.pelririo.nelkano.platform.android

import android.app.Application
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityAccess
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.community.CommunityDeviceCrypto
import com.pelririo.nelkano.community.CommunityTransport
import com.pelririo.nelkano.stubs.CommunityStandInServer
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The community jobs the app's screens don't offer (direct chat and groups are the friends module's panels, not in
 * the tree) and the module catalog's session, through the account gateway and AndroidCommunity, against the local
 * stand-in server. The jobs of the Comunidad page run from the app's start in ui/screens/community/CommunityUiJobsTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommunityJobsTest {
    private val server = CommunityStandInServer()
    // The Android keystore is not there under Robolectric: each account gets a JDK RSA pair instead.
    private val keys = mutableMapOf<Int, CommunityDeviceCrypto>()

    @Before
    fun pointAtServer() {
        NelkanoAccountTransport.ORIGIN = server.origin
        CommunityTransport.origin = server.origin
    }

    @After
    fun stop() = server.close()

    private val accounts = mutableMapOf<AndroidCommunity, AndroidAccountGateway>()

    private fun open(): AndroidCommunity {
        val context = RuntimeEnvironment.getApplication()
        val account = AndroidAccountGateway(context)
        return AndroidCommunity(context, account, { null }, { "" }) { uid ->
            keys.getOrPut(uid) {
                val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
                CommunityDeviceCrypto(pair, androidCommunityBase64)
            }
        }.also { accounts[it] = account }
    }

    private suspend fun AndroidCommunity.signIn(email: String): Int {
        val login = JSONObject().put("email", email).put("password", "secreto")
        val snapshot = accounts.getValue(this).call("test", "account.login", JSONArray().put(login)) as JSONObject
        refreshAccount()
        assertEquals(CommunityAccess.AUTHORIZE, access.value)
        authorize()
        assertEquals(CommunityAccess.CONNECTED, access.value)
        return snapshot.getInt("uid")
    }

    private suspend fun AndroidCommunity.acceptPendingRules(uid: Int) {
        assertThrows(IllegalStateException::class.java) { runBlocking { requireRules(uid) } }
        acceptRules(checkNotNull(pendingRules.value))
    }

    @Test
    fun directChatAndGroups() = runBlocking {
        val ana = open()
        val anaUid = ana.signIn("ana@example.com")
        val bea = open()
        val beaUid = bea.signIn("bea@example.com")
        ana.requestFriend(CommunityProfile("", "bea", beaUid))
        bea.chat.receive() // registers Bea's device, as her mailbox loop does

        ana.chat.refreshFriends()
        val toBea = ana.chat.state.value.friends.single()
        ana.chat.send(toBea, "¿Jugamos?")
        bea.chat.receive()
        val received = bea.chat.state.value.messages.single()
        assertEquals(listOf("¿Jugamos?", anaUid, false), listOf(received.body, received.peer, received.outgoing))
        val alert = server.alerts.entries.single { it.value.getInt("owner") == beaUid && it.value.getString("kind") == "direct" }
        assertEquals(beaUid to anaUid, bea.resolvePushAlert(alert.key, true).let { it.first to it.second.uid })
        bea.chat.send(ChatFriend(anaUid, "ana"), "¡Vale!")
        ana.chat.receive()
        assertEquals(setOf("¿Jugamos?" to true, "¡Vale!" to false), ana.chat.state.value.messages.map { it.body to it.outgoing }.toSet())

        ana.acceptPendingRules(anaUid)
        val anaGroups = checkNotNull(ana.groups)
        val group = anaGroups.create("Equipo")
        anaGroups.invite(group.id, beaUid)
        val beaGroups = checkNotNull(bea.groups)
        beaGroups.refresh()
        beaGroups.reply(beaGroups.state.value.invitations.single().id, true)
        anaGroups.send(group.id, "¡Bienvenida!")
        beaGroups.syncMessages()
        val message = beaGroups.state.value.messages.single()
        assertEquals(listOf("¡Bienvenida!", anaUid, false), listOf(message.body, message.senderUid, message.read))
        beaGroups.markRead(group.id)
        assertTrue(beaGroups.state.value.messages.single().read)
        assertNotNull(anaGroups.state.value.messages.singleOrNull { it.body == "¡Bienvenida!" })
    }

    @Test
    fun moduleCatalogSessionFollowsTheAccount() = runBlocking {
        val account = AndroidAccountGateway(RuntimeEnvironment.getApplication())
        val start = account.catalogRevision.value
        assertEquals(null, account.catalogCredentials(false).bearer)
        val login = JSONObject().put("email", "ana@example.com").put("password", "secreto")
        account.call("test", "account.login", JSONArray().put(login))
        val signedIn = account.catalogCredentials(false)
        assertNotNull(signedIn.bearer)
        assertEquals(start + 1, signedIn.revision)
        // A renewed token keeps the revision; signing out moves it and drops the bearer.
        assertEquals(signedIn.revision, account.catalogCredentials(true).revision)
        account.call("test", "account.logout", JSONArray())
        assertEquals(listOf(start + 2, null), account.catalogCredentials(false).let { listOf(it.revision, it.bearer) })
    }
}
