/*
 * Implements the Community interface on two backends: a JSON:API content service reached through
 * CommunityTransport with a bearer token, and an account service reached through
 * communityAccountCall for profiles and friends. Most operations run inside request, which gets
 * the owner uid and token from communityBearer, retries once with a renewed token on HTTP 401, and
 * then checks that the signed-in account did not change. Feed, publish and comments build posts
 * through post and author, which match authors against the map from publicProfiles (own profile
 * plus friends). Publishing and commenting first call requireRules, which sets the shared
 * rulesNotice and throws while the rules are unaccepted; acceptRules and dismissRules clear it.
 * Subclasses supply the token, the account calls and image encoding.
 */
package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAgeStatus
import com.pelririo.nelkano.application.CommunityAudience
import com.pelririo.nelkano.application.CommunityBlockedUser
import com.pelririo.nelkano.application.CommunityComment
import com.pelririo.nelkano.application.CommunityDraft
import com.pelririo.nelkano.application.CommunityFeed
import com.pelririo.nelkano.application.CommunityGame
import com.pelririo.nelkano.application.CommunityPost
import com.pelririo.nelkano.application.CommunityProfile
import com.pelririo.nelkano.application.CommunityQuery
import com.pelririo.nelkano.application.CommunityReaction
import com.pelririo.nelkano.application.CommunityReportKind
import com.pelririo.nelkano.application.CommunityReportReason
import com.pelririo.nelkano.application.CommunityReportTarget
import com.pelririo.nelkano.application.CommunityRulesNotice
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses implement the abstract hooks near the end; findGame and gamePath are only handed to
 * CommunityGameMetadata.
 */
abstract class CommunityWebService(
    findGame: suspend (GameId) -> GameDescriptor?,
    gamePath: suspend (ResourceRef) -> String
) : Community {
    /**
     * The rules notice the UI should show. requireRules sets it when the server reports unaccepted
     * rules, and dismissRules and acceptRules clear it.
     */
    private val rulesNotice = MutableStateFlow<CommunityRulesNotice?>(null)
    final override val pendingRules: StateFlow<CommunityRulesNotice?> = rulesNotice
    override val supportsReports: Boolean = true
    // Limits how many reaction reads run at the same time.
    private val reactionReads = Semaphore(4)
    /**
     * Resolves game keys and titles. Callers pass false when labelling a game for display and true
     * when building feed filters or publishing.
     */
    private val gameMetadata = CommunityGameMetadata(findGame, gamePath)
    /**
     * All moderation actions (reports, blocks, rules) post to this one endpoint and are told apart
     * by the "action" field.
     */
    private val safetyPath = "/api/nelkano/community/safety"

    /**
     * Goes through friendsRequest rather than request, so no token renewal applies here. With no
     * signed-in account it returns MISSING without a network call, and the also-check throws if
     * the account switched mid-call. Any status other than "missing" or "underage" maps to ADULT.
     */
    override suspend fun ageStatus(): CommunityAgeStatus {
        val owner = communityAccountUid() ?: return CommunityAgeStatus.MISSING
        val status = friendsRequest(owner, "/api/nelkano/profile")
            .also { check(communityAccountUid() == owner) { "La cuenta de Nelkano cambió." } }
            .optString("community_age_status")
        return when (status) {
            "missing" -> CommunityAgeStatus.MISSING
            "underage" -> CommunityAgeStatus.UNDERAGE
            else -> CommunityAgeStatus.ADULT
        }
    }

    override suspend fun profile(): CommunityProfile = request { owner, _ ->
        ownProfile(owner)
    }

    /**
     * Returns null when the response has no non-blank "key"; otherwise the key and title are
     * passed through gameLabel before returning.
     */
    override suspend fun featuredGame(uid: Int): CommunityGame? = request { _, token ->
        val featured = CommunityTransport.json("/eca/community-featured-game/$uid", token, "GET", null)
        featured.value("key")?.let { key ->
            gameLabel(CommunityGame(key, featured.optString("title")))
        }
    }

    /**
     * With a null game the POST body is an empty JSON object with neither key nor title.
     */
    override suspend fun setFeaturedGame(game: CommunityGame?) {
        request { owner, token ->
            CommunityTransport.json(
                "/eca/community-featured-game/$owner",
                token,
                "POST",
                JSONObject().apply {
                    if (game != null) put("key", game.key).put("title", game.title)
                }
            )
        }
    }

    /**
     * The profile id is always empty here; a missing or blank display name falls back to "Mi
     * cuenta", and blank avatar fields become null through value().
     */
    internal suspend fun ownProfile(owner: Int): CommunityProfile {
        val profile = friendsRequest(owner, "/api/nelkano/profile").getJSONObject("profile")
        return CommunityProfile(
            "",
            profile.value("displayName") ?: "Mi cuenta",
            owner,
            profile.optString("statusText"),
            profile.value("avatarUrl"),
            profile.value("avatarColor")
        )
    }

    /**
     * Fails before any network call in three cases: a profile without uid throws
     * IllegalArgumentException, no signed-in account throws IllegalStateException, and require
     * rejects non-positive uids and the owner's own uid. A response without ok=true fails the
     * final check.
     */
    override suspend fun requestFriend(profile: CommunityProfile) {
        val uid = profile.uid ?: throw IllegalArgumentException("El perfil no está disponible.")
        val owner = communityAccountUid() ?: throw IllegalStateException("Inicia sesión en Nelkano.")
        require(uid > 0 && uid != owner)
        check(friendsRequest(owner, "/api/nelkano/friends/request", JSONObject().put("uid", uid))
            .optBoolean("ok")) { "No se pudo enviar la solicitud." }
    }

    /**
     * The reason is sent as its enum constant name in lower case, next to the target's kind and
     * id.
     */
    override suspend fun reportContent(target: CommunityReportTarget, reason: CommunityReportReason) {
        request { _, token ->
            CommunityTransport.json(
                safetyPath,
                token,
                "POST",
                safety("content-report", target.kind, target.id)
                    .put("reason", reason.name.lowercase())
            )
        }
    }

    /**
     * User-level actions reuse safety() with kind POST and the uid as text, e.g. uid 42 gives
     * action "user-blocked", kind "post", target "42".
     */
    override suspend fun isUserBlocked(uid: Int): Boolean = request { _, token ->
        CommunityTransport.json(
            safetyPath,
            token,
            "POST",
            safety("user-blocked", CommunityReportKind.POST, uid.toString())
        ).getBoolean("blocked")
    }

    /**
     * getInt and getString make a row without uid or name throw instead of being skipped.
     */
    override suspend fun blockedUsers(): List<CommunityBlockedUser> = request { _, token ->
        val users = CommunityTransport.json(
            safetyPath,
            token,
            "POST",
            JSONObject().put("action", "blocked-users")
        ).getJSONArray("users")
        List(users.length()) { index ->
            users.getJSONObject(index).let {
                CommunityBlockedUser(it.getInt("uid"), it.getString("name"))
            }
        }
    }

    /**
     * The chat side is updated with the blocked flag the server returned, not the one requested.
     * Because the update runs after request, it is skipped whenever the call or the account check
     * throws.
     */
    override suspend fun setUserBlocked(uid: Int, blocked: Boolean) {
        val (owner, saved) = request { owner, token ->
            val body = CommunityTransport.json(
                safetyPath,
                token,
                "POST",
                safety(
                    if (blocked) "community-block" else "community-unblock",
                    CommunityReportKind.POST,
                    uid.toString()
                )
            )
            owner to body.getBoolean("blocked")
        }
        chat.updateCommunityBlock(owner, uid, saved)
    }

    /**
     * Builds the common moderation payload; kind is the enum name lowercased.
     */
    internal fun safety(action: String, kind: CommunityReportKind, target: String) = JSONObject()
        .put("action", action)
        .put("kind", kind.name.lowercase())
        .put("target", target)

    override fun dismissRules() {
        rulesNotice.value = null
    }

    /**
     * The notice must belong to the current owner, so a notice raised for an earlier account
     * cannot be accepted under a new one. The notice is cleared only after the POST returns
     * without throwing.
     */
    override suspend fun acceptRules(notice: CommunityRulesNotice) {
        request { owner, token ->
            check(notice.owner == owner) { "La cuenta de Nelkano cambió." }
            CommunityTransport.json(
                safetyPath,
                token,
                "POST",
                JSONObject()
                    .put("action", "rules-accept")
                    .put("version", notice.version)
            )
            rulesNotice.value = null
        }
    }

    /**
     * Runs the rules check for a given owner and fails if the signed-in owner differs; it returns
     * normally only when the rules are accepted.
     */
    suspend fun requireRules(owner: Int) = request { identifier, token ->
        check(identifier == owner) { "La cuenta de Nelkano cambió." }
        requireRules(owner, token)
    }

    /**
     * Returns silently when the server says accepted. Otherwise it stores a notice with the
     * version and the Spanish and English rule lines, then throws so the calling publish or
     * comment stops. The notice is set before the throw, so the UI sees it even though the caller
     * fails.
     */
    private fun requireRules(owner: Int, token: String) {
        val status = CommunityTransport.json(
            safetyPath,
            token,
            "POST",
            JSONObject().put("action", "rules-status")
        )
        if (status.getBoolean("accepted")) return
        val spanish = status.getJSONArray("es")
        val english = status.getJSONArray("en")
        rulesNotice.value = CommunityRulesNotice(
            owner = owner,
            version = status.getString("version"),
            es = List(spanish.length()) { index -> spanish.getString(index) },
            en = List(english.length()) { index -> english.getString(index) }
        )
        throw IllegalStateException("Debes aceptar las normas de Comunidad.")
    }

    override suspend fun gameLabel(game: CommunityGame) = gameMetadata.resolve(game, false)

    /**
     * Profiles load first because both the friends filter and author matching need them. In
     * friends-only mode the owner is excluded from the author list, and with no friends an empty
     * feed returns without calling the server. A given nextPage is used as the whole path, so the
     * query is ignored on later pages.
     */
    override suspend fun feed(query: CommunityQuery, nextPage: String?): CommunityFeed =
        request { owner, token ->
            val people = publicProfiles(owner)
            val friends = if (query.friendsOnly) people.keys.filterNot { it == owner } else emptyList()
            if (query.friendsOnly && friends.isEmpty()) return@request CommunityFeed(emptyList(), null)
            val page = CommunityTransport.json(nextPage ?: feedPath(query, friends), token, "GET", null)
            val included = page.included()
            CommunityFeed(page.rows().map { post(it, included, people) }, page.link("next"))
        }

    /**
     * Builds the first-page path: post images included, newest first, 15 per page, plus optional
     * game, author and friends filters.
     */
    private suspend fun feedPath(query: CommunityQuery, friends: List<Int>): String {
        // resolve may return a key different from the one given; distinct then leaves one key or
        // two.
        val targetKeys = query.game?.let { game ->
            listOf(gameMetadata.resolve(game, true).key, game.key).distinct()
        }.orEmpty()
        return buildString {
            append("$posts?include=field_community_image")
            append("&sort=-created&page%5Blimit%5D=15")
            // One key uses a plain equality filter, two keys an IN condition group holding both;
            // zero keys (no game in the query) adds no game filter.
            when (targetKeys.size) {
                1 -> append("&filter%5Bfield_community_game_key%5D=")
                    .append(CommunityTransport.encode(targetKeys.single()))
                2 -> {
                    append("&filter%5Bgame%5D%5Bcondition%5D%5Bpath%5D=field_community_game_key")
                    append("&filter%5Bgame%5D%5Bcondition%5D%5Boperator%5D=IN")
                    targetKeys.forEach { key ->
                        append("&filter%5Bgame%5D%5Bcondition%5D%5Bvalue%5D%5B%5D=")
                        append(CommunityTransport.encode(key))
                    }
                }
            }
            // Filters by the numeric author uid field when known; otherwise it filters on the user
            // relationship id, which uuid() validates.
            query.author?.let { author ->
                author.uid?.let { authorUid ->
                    append("&filter%5Bfield_community_author_uid%5D=").append(authorUid)
                } ?: append("&filter%5Buid.id%5D=").append(uuid(author.id))
            }
            // friends is non-empty whenever this runs, because feed returns early when a
            // friends-only query has no friends.
            if (query.friendsOnly) {
                append("&filter%5Bauthors%5D%5Bcondition%5D%5Bpath%5D=field_community_author_uid")
                append("&filter%5Bauthors%5D%5Bcondition%5D%5Boperator%5D=IN")
                friends.forEach { friend ->
                    append("&filter%5Bauthors%5D%5Bcondition%5D%5Bvalue%5D%5B%5D=").append(friend)
                }
            }
        }
    }

    override suspend fun publish(draft: CommunityDraft): CommunityPost = request { owner, token ->
        // The rules check runs before validation, so it can throw first.
        requireRules(owner, token)
        // A blank body is accepted as long as an image is attached.
        require(draft.body.isNotBlank() || draft.image != null) {
            "Escribe un texto o adjunta una imagen."
        }
        // Resolved with true, so the stored key and title are the resolved ones, not the draft's.
        val game = draft.game?.let { gameMetadata.resolve(it, true) }
        val attributes = JSONObject()
            .put("title", "Publicación de la Comunidad")
            .put(
                "field_community_audience",
                if (draft.audience == CommunityAudience.FRIENDS) "friends" else "everyone"
            )
            .put("body", text(draft.body))
        game?.let {
            attributes.put("field_community_game_key", it.key).put("field_community_game_title", it.title)
        }
        val relationships = JSONObject()
        // The image is uploaded as a separate file first, and the returned id is linked through a
        // relationship. A null encoding throws with the require message before any upload.
        draft.image?.let { image ->
            val uploaded = CommunityTransport.upload(
                "$posts/field_community_image",
                token,
                requireNotNull(encodeCommunityImage(image)) { "No se pudo preparar la imagen." }
            ).getJSONObject("data").getString("id")
            // The alt text names the game when there is one, e.g. a game titled "Puzzle" gives
            // "Captura de Puzzle".
            relationships.put("field_community_image", reference("file--file", uploaded).also {
                it.getJSONObject("data").put("meta", JSONObject().put(
                    "alt",
                    game?.let { value -> "Captura de ${value.title}" } ?: "Imagen de la publicaci\u00f3n"
                ))
            })
        }
        // include asks for the image file data in the response, which post() reads to fill
        // imageUrl.
        val response = CommunityTransport.json(
            "$posts?include=field_community_image", token, "POST", entity(postType, attributes, relationships)
        )
        // Profiles are loaded after creation so the new post's author can be matched to the
        // owner's profile.
        post(response.getJSONObject("data"), response.included(), publicProfiles(owner))
    }

    /**
     * Comments come oldest first, filtered by the post's validated uuid; a single response is
     * read, with no paging.
     */
    override suspend fun comments(post: CommunityPost): List<CommunityComment> = request { owner, token ->
        val profiles = publicProfiles(owner)
        val page = CommunityTransport.json(
            "$comments?sort=created&filter%5Bentity_id.id%5D=${uuid(post.id)}", token, "GET", null
        )
        val included = page.included()
        page.rows().map { row ->
            CommunityComment(row.getString("id"), author(row, included, profiles), row.body("comment_body"))
        }
    }

    /**
     * Only the author may delete; the owner comparison runs inside request, after the token is
     * fetched but before the DELETE.
     */
    override suspend fun delete(post: CommunityPost) {
        request { owner, token ->
            val author = post.author.uid
            require(author != null && author == owner) { "Solo puedes eliminar tus propias publicaciones." }
            try {
                // A 404 is swallowed and every other HTTP error is rethrown.
                CommunityTransport.json("$posts/${uuid(post.id)}", token, "DELETE", null)
            } catch (error: CommunityHttpError) {
                // A post that no longer exists counts as deleted.
                if (error.status != 404) throw error
            }
        }
    }

    /**
     * A blank body is rejected before the token is fetched or any network call is made.
     */
    override suspend fun comment(post: CommunityPost, body: String) {
        require(body.isNotBlank())
        request { owner, token ->
            // Rules must be accepted before posting; this runs before the comment is sent.
            requireRules(owner, token)
            CommunityTransport.json(
                comments,
                token,
                "POST",
                entity(
                    "comment--community_comment",
                    JSONObject()
                        .put("entity_type", "node")
                        .put("field_name", "field_community_comments")
                        .put("comment_body", text(body)),
                    JSONObject().put("entity_id", reference(postType, post.id))
                )
            )
        }
    }

    /**
     * The permit is held for the whole request, including a possible 401 retry. Own reaction
     * counts as liked only when its value is exactly "like".
     */
    override suspend fun reaction(post: CommunityPost): CommunityReaction = reactionReads.withPermit {
        request { _, token ->
            val attributes = CommunityTransport.json("$posts/${uuid(post.id)}", token, "GET", null)
                .getJSONObject("data")
                .getJSONObject("attributes")
            CommunityReaction(
                attributes.value("community_own_reaction") == "like",
                attributes.optInt("community_like_count")
            )
        }
    }

    /**
     * Toggles the like through the reaction endpoint by reading the current state and posting the
     * opposite. This endpoint is addressed by the numeric nodeId, not the uuid.
     */
    override suspend fun react(post: CommunityPost): CommunityReaction = request { _, token ->
        val path = "/eca/community-reaction/${post.nodeId}"
        val current = reaction(CommunityTransport.json(path, token, "GET", null))
        reaction(CommunityTransport.json(path, token, "POST", JSONObject().put("liked", !current.liked)))
    }

    /**
     * Missing fields yield false and 0.
     */
    internal fun reaction(row: JSONObject) = CommunityReaction(
        row.optBoolean("liked"),
        row.optInt("count")
    )

    override suspend fun image(url: String): VideoScreen = request { _, token ->
        decodeCommunityImage(CommunityTransport.image(url, token))
    }

    /**
     * Returns the owner uid and token; with renew true it must yield a token for the same uid,
     * which request checks.
     */
    protected abstract suspend fun communityBearer(renew: Boolean): Pair<Int, String>
    protected abstract fun decodeCommunityImage(bytes: ByteArray): VideoScreen
    protected abstract fun encodeCommunityImage(screen: VideoScreen): ByteArray?
    protected abstract suspend fun communityAccountCall(method: String, args: JSONArray): Any?
    protected abstract fun communityAccountUid(): Int?

    protected suspend fun <T> request(block: suspend (Int, String) -> T): T = withContext(Dispatchers.IO) {
        val (owner, token) = communityBearer(false)
        val result = try {
            block(owner, token)
        } catch (failure: CommunityHttpError) {
            if (failure.status != 401) throw failure
            val (renewed, newToken) = communityBearer(true)
            check(renewed == owner)
            block(owner, newToken)
        }
        check(communityAccountUid() == owner) { "La cuenta de Nelkano cambió." }
        result
    }

    /**
     * Calls the account service's "network.request" with a single argument object, using POST when
     * a body is given and GET otherwise. A status outside 200..299 throws CommunityHttpError, e.g.
     * 403. This path has no token renewal.
     */
    private suspend fun friendsRequest(owner: Int, path: String, body: JSONObject? = null): JSONObject {
        val response = communityAccountCall("network.request", JSONArray().put(
            JSONObject()
                .put("accountUid", owner)
                .put("method", if (body == null) "GET" else "POST")
                .put("path", path)
                .apply { body?.let { put("body", it) } }
        )) as JSONObject
        val status = response.getInt("status")
        if (status !in 200..299) throw CommunityHttpError(status)
        return response.getJSONObject("body")
    }

    suspend fun friendProfiles(owner: Int): List<ChatFriend> {
        // The display name falls back to name, then "Jugador". online is true only when
        // presence.online is true. Rows repeating a uid keep the first.
        val rows = friendsRequest(owner, "/api/nelkano/friends").getJSONArray("friends")
        return (0 until rows.length()).map { index ->
            val friend = rows.getJSONObject(index)
            ChatFriend(
                uid = friend.getInt("uid"),
                name = friend.value("displayName") ?: friend.value("name") ?: "Jugador",
                status = friend.optString("statusText"),
                avatarUrl = friend.value("avatarUrl"),
                avatarColor = friend.value("avatarColor"),
                online = friend.optJSONObject("presence")?.optBoolean("online") == true
            )
        }.distinctBy(ChatFriend::uid)
    }

    /**
     * The owner entry is added last, so it replaces a friend entry with the same uid.
     */
    internal suspend fun publicProfiles(owner: Int): Map<Int, CommunityProfile> {
        val me = ownProfile(owner)
        val friends = friendProfiles(owner).associate { friend ->
            friend.uid to CommunityProfile(
                id = "",
                name = friend.name,
                uid = friend.uid,
                status = friend.status,
                avatarUrl = friend.avatarUrl,
                avatarColor = friend.avatarColor
            )
        }
        return friends + (owner to me)
    }

    /**
     * The image is found by following the relationship id into the included map, and a blank URL
     * becomes null. A missing node id throws through getInt, and a missing comment count becomes
     * 0.
     */
    internal suspend fun post(
        row: JSONObject,
        included: Map<String, JSONObject>,
        profiles: Map<Int, CommunityProfile>
    ): CommunityPost {
        val value = row.getJSONObject("attributes")
        val image = row.related("field_community_image")?.let(included::get)
        val imageUrl = image?.optJSONObject("attributes")?.optJSONObject("uri")?.optString("url")
            ?.takeIf(String::isNotBlank)
        val game = value.value("field_community_game_key")?.let { key ->
            gameLabel(CommunityGame(key, value.optString("field_community_game_title")))
        }
        return CommunityPost(
            id = row.getString("id"),
            nodeId = value.getInt("drupal_internal__nid"),
            author = author(row, included, profiles),
            body = row.body("body"),
            audience = if (value.optString("field_community_audience") == "friends")
                CommunityAudience.FRIENDS else CommunityAudience.EVERYONE,
            game = game,
            imageUrl = imageUrl,
            comments = value.optJSONObject("field_community_comments")?.optInt("comment_count") ?: 0,
            likes = value.optInt("community_like_count"),
            ownReactionId = value.value("community_own_reaction"),
            createdAt = value.value("created")?.let(::communityPostCreatedAt)
        )
    }

    /**
     * The author uid is taken from three sources in order (post attribute, relationship meta,
     * included user), and the first positive value wins. For example, attribute 0 and meta 17 give
     * 17.
     */
    internal fun author(
        row: JSONObject,
        included: Map<String, JSONObject>,
        profiles: Map<Int, CommunityProfile>
    ): CommunityProfile {
        val relation = row.related("uid") ?: ""
        val related = included[relation]?.optJSONObject("attributes")
        val data = row.optJSONObject("relationships")
            ?.optJSONObject("uid")
            ?.optJSONObject("data")
        val attributes = row.optJSONObject("attributes")
        val uid = listOfNotNull(
            attributes?.takeIf { it.optInt("field_community_author_uid") > 0 }?.optInt("field_community_author_uid"),
            data?.optJSONObject("meta")?.optInt("drupal_internal__target_id")?.takeIf { it > 0 },
            related?.takeIf { it.optInt("drupal_internal__uid") > 0 }?.optInt("drupal_internal__uid")
        ).firstOrNull()
        val name = attributes?.value("field_community_author_name")
            ?: "Jugador"
        // A known profile (own account or a friend) is reused with id set to the relationship
        // id; any other author gets a minimal profile with the stored name or "Jugador" and
        // possibly a null uid.
        return uid?.let(profiles::get)?.copy(id = relation) ?: CommunityProfile(relation, name, uid)
    }

    /**
     * Wraps type, attributes and relationships under "data", the document shape the content
     * endpoints receive here.
     */
    internal fun entity(type: String, attributes: JSONObject, relationships: JSONObject) =
        JSONObject().put(
            "data",
            JSONObject()
                .put("type", type)
                .put("attributes", attributes)
                .put("relationships", relationships)
        )

    /**
     * The id must pass uuid() before it is placed in the reference.
     */
    internal fun reference(type: String, id: String) =
        JSONObject().put("data", JSONObject().put("type", type).put("id", uuid(id)))

    /**
     * The body is trimmed and sent with the plain_text format.
     */
    internal fun text(value: String) =
        JSONObject().put("value", value.trim()).put("format", "plain_text")
    /**
     * Only checks for 36 characters of hex digits and hyphens, case-insensitive, without checking
     * hyphen positions. Anything else throws IllegalArgumentException before it reaches a path or
     * payload.
     */
    internal fun uuid(value: String): String {
        require(uuidPattern.matches(value))
        return value
    }
    /**
     * Yields null for a missing key, a JSON null or a blank string.
     */
    internal fun JSONObject.value(name: String) = optString(name)
        .takeIf { !isNull(name) && it.isNotBlank() }
    internal fun JSONObject.body(name: String) =
        optJSONObject("attributes")?.optJSONObject(name)?.optString("value").orEmpty()
    private fun JSONObject.related(name: String) =
        optJSONObject("relationships")?.optJSONObject(name)?.optJSONObject("data")?.optString("id")
    /**
     * Reads the "data" array by default; a missing array gives an empty list.
     */
    private fun JSONObject.rows(name: String = "data") =
        optJSONArray(name)?.let { rows -> List(rows.length(), rows::getJSONObject) }.orEmpty()
    /**
     * Maps each included resource by its id so relationships can be resolved by lookup.
     */
    internal fun JSONObject.included() = rows("included").associateBy { it.getString("id") }
    /**
     * Reads a pagination link's href, e.g. "next", or null when absent or blank.
     */
    internal fun JSONObject.link(name: String) = optJSONObject("links")?.optJSONObject(name)?.value("href")

    private companion object {
        val uuidPattern = Regex("[0-9a-f-]{36}", RegexOption.IGNORE_CASE)
        const val comments = "/jsonapi/comment/community_comment"
        const val postType = "node--community_post"
        const val posts = "/jsonapi/node/community_post"
    }
}
