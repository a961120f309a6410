package com.pelririo.nelkano.platform.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.CommunityAccess
import com.pelririo.nelkano.application.CommunityGroupAlert
import com.pelririo.nelkano.community.CommunityChatHost
import com.pelririo.nelkano.community.CommunityChatStore
import com.pelririo.nelkano.community.CommunityDeviceCrypto
import com.pelririo.nelkano.community.CommunityGroupsHost
import com.pelririo.nelkano.community.CommunityHttpError
import com.pelririo.nelkano.community.CommunityTransport
import com.pelririo.nelkano.community.CommunityWebService
import com.pelririo.nelkano.community.runForegroundSession
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.VideoScreen
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The community of the signed-in Nelkano account. The community API takes its own bearer token,
 * obtained by exchanging the account token at /oauth/token (RFC 8693 token exchange); the account API
 * serves profiles and friends. Groups and direct chat share one end-to-end device per account.
 */
class AndroidCommunity(
    context: Context,
    private val account: AndroidAccountGateway,
    findGame: suspend (GameId) -> GameDescriptor?,
    gamePath: suspend (ResourceRef) -> String,
    cryptoFor: (Int) -> CommunityDeviceCrypto = ::androidCommunityCrypto,
) : CommunityWebService(findGame, gamePath) {
    private data class Bearer(val owner: Int, val token: String, val expiresAt: Long)

    private val mutableIdentity = MutableStateFlow<Int?>(null)
    private val mutableAccess = MutableStateFlow(CommunityAccess.SIGN_IN)
    private val mutableError = MutableStateFlow<String?>(null)
    override val identity: StateFlow<Int?> = mutableIdentity
    override val access: StateFlow<CommunityAccess> = mutableAccess
    override val authorizationError: StateFlow<String?> = mutableError
    private val tokens = Mutex()
    private var bearer: Bearer? = null

    override val groups = CommunityGroupsHost(
        GroupMessageStore(context),
        cryptoFor,
        ::communityAccountUid,
        ::requireRules,
    ) { owner, path, body ->
        request { uid, token ->
            check(uid == owner) { "La cuenta de Nelkano cambió." }
            uid to CommunityTransport.json(path, token, if (body == null) "GET" else "POST", body)
        }
    }

    override val chat = CommunityChatHost(
        CommunityChatStore(File(context.filesDir, "community/chat"), AndroidCommunityFiles),
        AndroidCommunityFlags(context),
        groups,
        ::communityAccountUid,
        ::friendProfiles,
        ::decodeCommunityImage,
        ::encodeCommunityImage,
    )

    init {
        refreshState()
    }

    fun currentAccountUid(): Int? = account.uid.value

    override fun communityAccountUid(): Int? = account.uid.value

    override suspend fun communityAccountCall(method: String, args: JSONArray): Any? =
        account.call("community", method, args)

    /** Exchanges the account token for a community token; an error is kept for the screen. */
    override suspend fun authorize() {
        try {
            communityBearer(true)
            mutableError.value = null
        } catch (failure: Exception) {
            mutableError.value = failure.message ?: "No se pudo conectar con la Comunidad."
            refreshState()
            throw failure
        }
    }

    override suspend fun communityBearer(renew: Boolean): Pair<Int, String> = withContext(Dispatchers.IO) {
        tokens.withLock {
            val owner = checkNotNull(account.uid.value) { "Inicia sesión en Nelkano." }
            bearer?.takeIf { !renew && it.owner == owner && it.expiresAt - 60_000 > System.currentTimeMillis() }
                ?.let { return@withLock owner to it.token }
            val reply = try {
                CommunityTransport.exchange(
                    mapOf(
                        "grant_type" to "urn:ietf:params:oauth:grant-type:token-exchange",
                        "subject_token" to account.bearer(owner),
                        "subject_token_type" to "urn:ietf:params:oauth:token-type:access_token",
                    )
                )
            } catch (failure: CommunityHttpError) {
                // A refused exchange leaves the account signed in but the community unauthorized.
                bearer = null
                refreshState()
                throw failure
            }
            val token = reply.getString("access_token")
            bearer = Bearer(owner, token, System.currentTimeMillis() + reply.optLong("expires_in", 3600) * 1000)
            refreshState()
            owner to token
        }
    }

    /** Follows the account: a change of account drops the community token and the shown chats. */
    suspend fun refreshAccount() {
        val owner = account.uid.value
        if (bearer != null && bearer?.owner != owner) {
            tokens.withLock { bearer = null }
            chat.clear()
        }
        refreshState()
        if (owner != null && bearer != null) chat.refreshFriends()
    }

    private fun refreshState() {
        val owner = account.uid.value
        mutableIdentity.value = owner
        mutableAccess.value = when {
            owner == null -> CommunityAccess.SIGN_IN
            bearer?.owner == owner -> CommunityAccess.CONNECTED
            else -> CommunityAccess.AUTHORIZE
        }
    }

    /** Keeps the direct mailbox and chat session running while the caller's coroutine lives. */
    suspend fun runChatInForeground() = coroutineScope { chat.runForegroundSession(this) }

    /** Keeps the chat list current while the activity shows it. */
    suspend fun observeChats() = chat.runSession()

    fun hasSilencedChats(uid: Int): Boolean = chat.hasSilencedChats(uid)

    /** Whether a push for [alert] may be shown: not when its conversation is muted or blocked. */
    suspend fun allowChatAlert(uid: Int, alert: String, direct: Boolean): Boolean {
        if (!direct) return true
        val (owner, peer) = groups.resolveDirectAlert(alert)
        check(owner == uid)
        val preferences = chat.preferences(uid, peer)
        return !preferences.muted && !preferences.blocked
    }

    suspend fun onChatPush(uid: Int) {
        if (currentAccountUid() == uid) chat.receive()
    }

    suspend fun onGroupPush(uid: Int) {
        if (currentAccountUid() != uid) return
        groups.refresh()
        groups.syncMessages()
    }

    /** Registers (or, with a null token, withdraws) this device for push alerts. */
    suspend fun registerPushDevice(uid: Int, device: String, binding: String, token: String?) {
        request { owner, bearerToken ->
            check(owner == uid) { "La cuenta de Nelkano cambió." }
            CommunityTransport.json(
                "/api/nelkano/community/push/device",
                bearerToken,
                "POST",
                JSONObject()
                    .put("device", device)
                    .put("binding", binding)
                    .put("platform", "android")
                    .put("token", token ?: JSONObject.NULL),
            )
        }
    }

    suspend fun resolveGroupAlert(alert: String): CommunityGroupAlert = groups.resolveAlert(alert)

    /** The account and friend a tapped chat alert opens. */
    suspend fun resolvePushAlert(alert: String, direct: Boolean): Pair<Int, ChatFriend> {
        val (owner, peer) = groups.resolveDirectAlert(alert)
        check(direct || owner == currentAccountUid())
        val friend = friendProfiles(owner).firstOrNull { it.uid == peer } ?: ChatFriend(peer, "Jugador")
        return owner to friend
    }

    override suspend fun avatar(url: String): VideoScreen = decodeCommunityImage(account.avatarBytes(url))

    override fun decodeCommunityImage(bytes: ByteArray): VideoScreen {
        val bitmap = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "Imagen no válida." }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return VideoScreen(bitmap.width, bitmap.height, pixels)
    }

    /** JPEG at quality 90; null when the screen holds no pixels. */
    override fun encodeCommunityImage(screen: VideoScreen): ByteArray? {
        if (screen.width <= 0 || screen.height <= 0 || screen.argb.size < screen.width * screen.height) return null
        val bitmap = Bitmap.createBitmap(screen.argb, screen.width, screen.height, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
