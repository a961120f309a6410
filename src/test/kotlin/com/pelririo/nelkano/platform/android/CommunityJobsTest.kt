package com.pelririo.nelkano.platform.android

import android.app.Application
import com.pelririo.nelkano.community.CommunityTransport
import com.pelririo.nelkano.stubs.CommunityStandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The module catalog's session through the account gateway, against the local stand-in server. The community jobs
 * (feed, direct chat, groups) run from the app's start in ui/screens/community/CommunityUiJobsTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommunityJobsTest {
    private val server = CommunityStandInServer()

    @Before
    fun pointAtServer() {
        NelkanoAccountTransport.ORIGIN = server.origin
        CommunityTransport.origin = server.origin
    }

    @After
    fun stop() = server.close()

    @Test
    fun moduleCatalogSessionFollowsTheAccount() = runBlocking {
        val account = AndroidAccountGateway(RuntimeEnvironment.getApplication())
        // The revision is read before any account action, so the later checks compare with it and
        // not with fixed numbers.
        val start = account.catalogRevision.value
        // Without a session there is no bearer.
        assertEquals(null, account.catalogCredentials(false).bearer)
        val login = JSONObject().put("email", "ana@example.com").put("password", "secreto1")
        // The login object is copied through its JSON text before the registration fields are
        // added, so the later login call still sends only email and password.
        account.call("test", "account.register", JSONArray().put(JSONObject(login.toString()).put("name", "ana").put("password_confirm", "secreto1").put("terms", true)))
        account.call("test", "account.login", JSONArray().put(login))
        val signedIn = account.catalogCredentials(false)
        assertNotNull(signedIn.bearer)
        // Signing in raises the revision by exactly one.
        assertEquals(start + 1, signedIn.revision)
        // A renewed token keeps the revision; signing out moves it and drops the bearer.
        assertEquals(signedIn.revision, account.catalogCredentials(true).revision)
        account.call("test", "account.logout", JSONArray())
        // After logout the revision is two above the start, and there is no bearer.
        assertEquals(listOf(start + 2, null), account.catalogCredentials(false).let { listOf(it.revision, it.bearer) })
    }
}
