package com.pelririo.nelkano.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN: a small local replacement for the Nelkano account API and the community API, for
 * tests on this machine (loopback only). It keeps accounts, posts, comments, reactions, pictures,
 * blocks, reports, rules, groups, invitations and end-to-end mailboxes in memory, takes requests in
 * the shapes the app sends and answers in the shapes it parses. Registration keeps the account as
 * sent (name, e-mail, password, birth date) and sign-in checks it; the profile answers the stored
 * name and the age status that the birth date gives. Friend requests are accepted at once.
 * Push delivery is not served: alerts made for messages are kept in [alerts].
 */
class CommunityStandInServer : AutoCloseable {
    class User(val uid: Int, val email: String, val password: String, val name: String, val birthDate: String) {
        val uuid: String = UUID.randomUUID().toString()
        val friends = mutableSetOf<Int>()
        val blocked = mutableSetOf<Int>()
        var rulesAccepted = false
    }
    class Post(val uuid: String, val nid: Int, val author: Int, val attributes: JSONObject, val image: String?, val created: Long) {
        val likes = mutableSetOf<Int>()
    }
    class Comment(val uuid: String, val cid: Int, val post: String, val author: Int, val body: String, val created: Long)
    class Group(val id: String, var name: String, var owner: Int) {
        val members = linkedSetOf<Int>()
        val muted = mutableSetOf<Int>()
    }
    class Invitation(val id: String, val group: String, val inviter: Int, val invitee: Int)
    class Device(val id: String, val uid: Int, val key: String) {
        val groupBox = mutableListOf<JSONObject>()
        val directBox = mutableListOf<JSONObject>()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin: String get() = "http://127.0.0.1:${server.address.port}"
    val users = mutableListOf<User>()
    val posts = mutableListOf<Post>()
    val comments = mutableListOf<Comment>()
    val files = mutableMapOf<String, ByteArray>()
    val reports = mutableListOf<JSONObject>()
    val groups = mutableMapOf<String, Group>()
    val invitations = mutableListOf<Invitation>()
    val devices = mutableListOf<Device>()
    /** alert id → {kind, target, owner}, made for each delivered message and invitation. */
    val alerts = mutableMapOf<String, JSONObject>()
    val pushDevices = mutableListOf<JSONObject>()
    private val accountTokens = mutableMapOf<String, Int>()
    private val refreshTokens = mutableMapOf<String, Int>()
    private val communityTokens = mutableMapOf<String, Int>()
    private val featured = mutableMapOf<Int, JSONObject>()
    private val directMuted = mutableSetOf<Pair<Int, Int>>()
    private val directBlocked = mutableSetOf<Pair<Int, Int>>()
    private var nextNid = 1
    private var nextCid = 1

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    private fun json(value: JSONObject, status: Int = 200) = Reply(status, value.toString().toByteArray())

    /** Requests answered so far. */
    @Volatile
    var requests = 0

    private fun handle(exchange: HttpExchange) {
        requests++
        val reply = try {
            route(exchange)
        } catch (failure: Exception) {
            // Every failure comes back here as 400 with a single message field, not JSON:API's
            // errors array. This includes checks that Drupal's JSON:API would answer with 403, 404
            // or 422.
            json(JSONObject().put("message", failure.toString()), 400)
        }
        // This is always application/json, even on /jsonapi routes, where Drupal's JSON:API
        // answers application/vnd.api+json.
        exchange.responseHeaders.add("Content-Type", reply.type)
        if (reply.status == 204) {
            exchange.sendResponseHeaders(204, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = query(exchange.requestURI.rawQuery)
        val bytes = exchange.requestBody.readBytes()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun body() = if (bytes.isEmpty()) JSONObject() else JSONObject(bytes.decodeToString())
        when (path) {
            "/api/nelkano/v2/auth/login" -> return login(body())
            "/api/nelkano/auth/register" -> return register(body())
            "/api/nelkano/v2/auth/refresh" -> {
                val uid = refreshTokens[body().getString("refresh_token")] ?: return json(JSONObject(), 401)
                return json(session(uid))
            }
            "/oauth/token" -> {
                val fields = query(bytes.decodeToString())
                // Only subject_token is read; grant_type and subject_token_type are ignored. The
                // reply below also lacks issued_token_type, which RFC 8693 token exchange
                // requires.
                val uid = accountTokens[fields["subject_token"]?.single()] ?: return json(JSONObject(), 401)
                val token = "community-" + UUID.randomUUID()
                communityTokens[token] = uid
                return json(JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600))
            }
        }
        if (path.startsWith("/api/nelkano/") && !path.startsWith("/api/nelkano/community/")) {
            val me = user(accountTokens[bearer] ?: return json(JSONObject(), 401))
            return json(account(me, method, path, body()))
        }
        val me = user(communityTokens[bearer] ?: return json(JSONObject(), 401))
        if (path.startsWith("/system/files/")) {
            val file = files[path.removePrefix("/system/files/")] ?: return Reply(404)
            return Reply(200, file, "image/jpeg")
        }
        Regex("/eca/community-reaction/([0-9]+)").matchEntire(path)?.let { match ->
            val post = posts.firstOrNull { it.nid == match.groupValues[1].toInt() } ?: return Reply(404)
            if (method == "POST") {
                if (body().getBoolean("liked")) post.likes += me.uid else post.likes -= me.uid
            }
            return json(JSONObject().put("liked", me.uid in post.likes).put("count", post.likes.size))
        }
        Regex("/eca/community-featured-game/([0-9]+)").matchEntire(path)?.let { match ->
            val uid = match.groupValues[1].toInt()
            if (method == "POST") {
                check(uid == me.uid)
                featured[uid] = body()
            }
            return json(featured[uid] ?: JSONObject())
        }
        Regex("/api/nelkano/community/groups/([0-9a-f]{32})/members").matchEntire(path)?.let { match ->
            val group = member(me, match.groupValues[1])
            return json(JSONObject().put("members", JSONArray(group.members.map {
                JSONObject().put("uid", it).put("name", user(it).name)
            })))
        }
        return when (path) {
            "/jsonapi/node/community_post" ->
                if (method == "POST") createPost(me, body(), query) else json(feed(me, query, origin + path))
            "/jsonapi/node/community_post/field_community_image" -> {
                // Any non-empty body is kept as a .jpg. Unlike Drupal's file upload, no
                // Content-Disposition filename is needed, and the reply carries only type and id
                // without the file's attributes.
                require(bytes.isNotEmpty())
                val id = UUID.randomUUID().toString()
                files["$id.jpg"] = bytes
                json(JSONObject().put("data", JSONObject().put("type", "file--file").put("id", id)), 201)
            }
            "/jsonapi/comment/community_comment" -> if (method == "POST") comment(me, body()) else {
                // The entity filter is required, so a GET without it fails, and all matching
                // comments come back at once. Drupal would list comments unfiltered and page them
                // at 50.
                val post = query["filter[entity_id.id]"]!!.single()
                json(JSONObject().put("data", JSONArray(comments.filter { it.post == post }.sortedBy { it.cid }.map(::commentJson))))
            }
            "/api/nelkano/community/safety" -> json(safety(me, body()))
            "/api/nelkano/community/groups" -> {
                val reply = if (method == "POST") groupAction(me, body()) else JSONObject()
                json(groupList(me, reply))
            }
            "/api/nelkano/community/groups/mailbox" -> json(mailbox(me, body()))
            "/api/nelkano/community/push/device" -> {
                pushDevices += body().put("uid", me.uid)
                json(JSONObject().put("ok", true))
            }
            else -> {
                val uuid = path.removePrefix("/jsonapi/node/community_post/")
                val post = posts.firstOrNull { it.uuid == uuid && path != uuid } ?: return Reply(404)
                when (method) {
                    "DELETE" -> {
                        check(post.author == me.uid) { "forbidden" }
                        posts -= post
                        Reply(204)
                    }
                    else -> json(JSONObject().put("data", postJson(me, post)))
                }
            }
        }
    }

    private fun query(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter(String::isNotEmpty)
        .map { part -> part.substringBefore('=').decode() to part.substringAfter('=', "").decode() }
        .groupBy({ it.first }, { it.second })

    private fun String.decode() = URLDecoder.decode(this, Charsets.UTF_8.name())

    fun user(uid: Int) = users.first { it.uid == uid }

    private fun register(body: JSONObject): Reply {
        val email = body.getString("email").trim()
        if (users.any { it.email == email }) return json(JSONObject().put("message", "El correo ya está registrado"), 409)
        users += User(users.size + 1, email, body.getString("password"), body.getString("name").trim(), body.optString("birth_date"))
        return json(JSONObject().put("ok", true))
    }

    private fun login(body: JSONObject): Reply {
        val user = users.firstOrNull { it.email == body.getString("email") && it.password == body.getString("password") }
            ?: return json(JSONObject().put("message", "Correo o contraseña incorrectos"), 401)
        return json(session(user.uid))
    }

    /** "missing" without a birth date the server can read, "underage" before the 18th birthday. */
    private fun ageStatus(user: User): String {
        val born = runCatching { LocalDate.parse(user.birthDate) }.getOrNull() ?: return "missing"
        return if (born.plusYears(18).isAfter(LocalDate.now(ZoneOffset.UTC))) "underage" else "adult"
    }

    private fun session(uid: Int): JSONObject {
        val access = "account-" + UUID.randomUUID()
        val refresh = "refresh-" + UUID.randomUUID()
        accountTokens[access] = uid
        refreshTokens[refresh] = uid
        val user = user(uid)
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", 3600)
            .put("user", JSONObject().put("uid", uid).put("name", user.name).put("email", user.email).put("error_reports", true))
    }

    private fun account(me: User, method: String, path: String, body: JSONObject): JSONObject = when (path) {
        "/api/nelkano/profile" -> JSONObject()
            .put("profile", JSONObject().put("displayName", me.name))
            .put("community_age_status", ageStatus(me))
        "/api/nelkano/friends" -> JSONObject().put("friends", JSONArray(me.friends.map {
            JSONObject().put("uid", it).put("displayName", user(it).name).put("presence", JSONObject().put("online", true))
        }))
        "/api/nelkano/friends/request" -> {
            check(method == "POST")
            val other = user(body.getInt("uid"))
            me.friends += other.uid
            other.friends += me.uid
            JSONObject().put("ok", true)
        }
        "/api/nelkano/v2/auth/logout" -> JSONObject().put("ok", true)
        else -> throw IllegalArgumentException(path)
    }

    private fun visible(me: User, post: Post) = post.author !in me.blocked &&
        (post.attributes.optString("field_community_audience") != "friends" || post.author == me.uid || post.author in me.friends)

    private fun feed(me: User, query: Map<String, List<String>>, base: String): JSONObject {
        // Values of the author and game condition groups are read as an IN list. Unlike Drupal's
        // JSON:API filter, their path and operator parameters are ignored.
        val authors = (query["filter[field_community_author_uid]"].orEmpty() +
            query["filter[authors][condition][value][]"].orEmpty()).map(String::toInt)
        val games = query["filter[field_community_game_key]"].orEmpty() + query["filter[game][condition][value][]"].orEmpty()
        val owner = query["filter[uid.id]"]?.single()
        val rows = posts.filter { visible(me, it) }
            .filter { authors.isEmpty() || it.author in authors }
            .filter { games.isEmpty() || it.attributes.optString("field_community_game_key") in games }
            .filter { owner == null || user(it.author).uuid == owner }
            .sortedByDescending { it.nid }
        // Drupal's JSON:API caps page[limit] at 50. Here 50 is only the default, and a larger
        // limit is taken as given.
        val limit = query["page[limit]"]?.single()?.toInt() ?: 50
        val offset = query["page[offset]"]?.single()?.toInt() ?: 0
        val page = rows.drop(offset).take(limit)
        // Image files go in included whether or not the request asks for them. In JSON:API,
        // included appears only for relationships named in the include parameter.
        val result = JSONObject().put("data", JSONArray(page.map { postJson(me, it) }))
            .put("included", JSONArray(page.mapNotNull { it.image }.map(::fileJson)))
        // Only a next link is written, while Drupal's collection responses also carry a self link.
        if (offset + limit < rows.size) {
            val rest = query.filterKeys { it != "page[offset]" }.flatMap { (key, values) ->
                values.map { "${enc(key)}=${enc(it)}" }
            }
            result.put("links", JSONObject().put("next", JSONObject().put("href",
                "$base?" + (rest + "page%5Boffset%5D=${offset + limit}").joinToString("&"))))
        }
        return result
    }

    private fun enc(value: String) = java.net.URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun fileJson(id: String) = JSONObject().put("type", "file--file").put("id", id)
        .put("attributes", JSONObject().put("uri", JSONObject().put("url", "$origin/system/files/$id.jpg")))

    private fun createPost(me: User, body: JSONObject, query: Map<String, List<String>>): Reply {
        val data = body.getJSONObject("data")
        check(data.getString("type") == "node--community_post")
        val image = data.optJSONObject("relationships")?.optJSONObject("field_community_image")
            ?.getJSONObject("data")?.getString("id")
        image?.let { require("$it.jpg" in files) }
        val post = Post(UUID.randomUUID().toString(), nextNid++, me.uid, data.getJSONObject("attributes"), image, System.currentTimeMillis())
        posts += post
        val reply = JSONObject().put("data", postJson(me, post))
        if (query["include"]?.contains("field_community_image") == true) {
            reply.put("included", JSONArray(listOfNotNull(image).map(::fileJson)))
        }
        return json(reply, 201)
    }

    private fun postJson(me: User, post: Post): JSONObject {
        val author = user(post.author)
        // Instant.toString gives UTC with Z and any milliseconds. Drupal's JSON:API writes RFC
        // 3339 timestamps in whole seconds with a numeric offset.
        val attributes = JSONObject(post.attributes.toString())
            .put("drupal_internal__nid", post.nid)
            .put("created", Instant.ofEpochMilli(post.created).toString())
            .put("field_community_author_uid", author.uid)
            .put("field_community_author_name", author.name)
            .put("field_community_comments", JSONObject().put("comment_count", comments.count { it.post == post.uuid }))
            .put("community_like_count", post.likes.size)
            .put("community_own_reaction", if (me.uid in post.likes) "like" else JSONObject.NULL)
        val relationships = JSONObject()
            .put("uid", JSONObject().put("data", JSONObject().put("type", "user--user").put("id", author.uuid)
                .put("meta", JSONObject().put("drupal_internal__target_id", author.uid))))
            .put("field_community_image", JSONObject().put("data",
                post.image?.let { JSONObject().put("type", "file--file").put("id", it) } ?: JSONObject.NULL))
        return JSONObject().put("type", "node--community_post").put("id", post.uuid)
            .put("attributes", attributes).put("relationships", relationships)
    }

    private fun comment(me: User, body: JSONObject): Reply {
        val data = body.getJSONObject("data")
        val post = data.getJSONObject("relationships").getJSONObject("entity_id").getJSONObject("data").getString("id")
        check(posts.any { it.uuid == post })
        val text = data.getJSONObject("attributes").getJSONObject("comment_body").getString("value")
        require(text.isNotBlank())
        val comment = Comment(UUID.randomUUID().toString(), nextCid++, post, me.uid, text, System.currentTimeMillis())
        comments += comment
        return json(JSONObject().put("data", commentJson(comment)), 201)
    }

    private fun commentJson(comment: Comment): JSONObject {
        val author = user(comment.author)
        // Drupal's JSON:API also adds a processed value to text fields, which comment_body lacks
        // here. created has the same Instant format as on posts.
        return JSONObject().put("type", "comment--community_comment").put("id", comment.uuid)
            .put("attributes", JSONObject()
                .put("drupal_internal__cid", comment.cid)
                .put("field_community_author_uid", author.uid)
                .put("field_community_author_name", author.name)
                .put("subject", comment.body.take(64))
                .put("comment_body", JSONObject().put("value", comment.body).put("format", "plain_text"))
                .put("created", Instant.ofEpochMilli(comment.created).toString()))
            .put("relationships", JSONObject().put("uid", JSONObject().put("data", JSONObject()
                .put("type", "user--user").put("id", author.uuid)
                .put("meta", JSONObject().put("drupal_internal__target_id", author.uid)))))
    }

    private fun safety(me: User, body: JSONObject): JSONObject = when (body.getString("action")) {
        "content-report" -> {
            reports += JSONObject(body.toString()).put("reporter", me.uid)
            JSONObject().put("ok", true)
        }
        "user-blocked" -> JSONObject().put("blocked", body.getString("target").toInt() in me.blocked)
        "community-block", "community-unblock" -> {
            val target = body.getString("target").toInt()
            require(target != me.uid)
            if (body.getString("action") == "community-block") me.blocked += target else me.blocked -= target
            JSONObject().put("blocked", target in me.blocked)
        }
        "blocked-users" -> JSONObject().put("users", JSONArray(me.blocked.map {
            JSONObject().put("uid", it).put("name", user(it).name)
        }))
        "rules-status" -> JSONObject().put("accepted", me.rulesAccepted).put("version", RULES_VERSION)
            .put("es", JSONArray(listOf("Respeta a los demás."))).put("en", JSONArray(listOf("Respect others.")))
        "rules-accept" -> {
            require(body.getString("version") == RULES_VERSION)
            me.rulesAccepted = true
            JSONObject().put("accepted", true).put("version", RULES_VERSION)
        }
        else -> throw IllegalArgumentException(body.getString("action"))
    }

    private fun hex() = UUID.randomUUID().toString().replace("-", "")

    private fun member(me: User, id: String): Group = groups[id]?.takeIf { me.uid in it.members }
        ?: throw IllegalArgumentException("not a member")

    private fun groupAction(me: User, body: JSONObject): JSONObject {
        val reply = JSONObject()
        when (body.getString("action")) {
            "create" -> {
                val group = Group(hex(), body.getString("name").also { require(it.isNotBlank()) }, me.uid)
                group.members += me.uid
                groups[group.id] = group
                reply.put("group", group.id)
            }
            "invite" -> {
                val group = member(me, body.getString("group"))
                val invitee = body.getInt("uid")
                require(invitee in me.friends && invitee !in group.members)
                val invitation = Invitation(hex(), group.id, me.uid, invitee)
                invitations += invitation
                alerts[hex()] = JSONObject().put("kind", "invite").put("target", invitation.id).put("owner", invitee)
            }
            "accept", "decline" -> {
                val invitation = invitations.first { it.id == body.getString("invitation") && it.invitee == me.uid }
                invitations -= invitation
                if (body.getString("action") == "accept") groups[invitation.group]?.members?.add(me.uid)
            }
            "mute" -> member(me, body.getString("group")).muted.apply {
                if (body.getBoolean("muted")) add(me.uid) else remove(me.uid)
            }
            "transfer" -> member(me, body.getString("group")).also {
                check(it.owner == me.uid && body.getInt("uid") in it.members)
                it.owner = body.getInt("uid")
            }
            "leave" -> member(me, body.getString("group")).also {
                it.members -= me.uid
                if (it.members.isEmpty()) groups -= it.id else if (it.owner == me.uid) it.owner = it.members.first()
            }
            "delete" -> member(me, body.getString("group")).also {
                check(it.owner == me.uid)
                groups -= it.id
            }
            else -> throw IllegalArgumentException(body.getString("action"))
        }
        return reply
    }

    private fun groupList(me: User, reply: JSONObject): JSONObject = reply
        .put("groups", JSONArray(groups.values.filter { me.uid in it.members }.map {
            JSONObject().put("id", it.id).put("name", it.name).put("owner", it.owner)
                .put("muted", me.uid in it.muted).put("memberCount", it.members.size)
        }))
        .put("invitations", JSONArray(invitations.filter { it.invitee == me.uid }.map {
            JSONObject().put("id", it.id).put("group", it.group).put("name", groups.getValue(it.group).name)
                .put("inviter", user(it.inviter).name)
        }))

    /** The direct thread of two users: "d:" and 30 hex characters, the same from either side. */
    fun thread(a: Int, b: Int): String = "d:" + MessageDigest.getInstance("SHA-256")
        .digest("${minOf(a, b)}:${maxOf(a, b)}".toByteArray()).joinToString("") { "%02x".format(it) }.take(30)

    private fun keys(uids: Collection<Int>) = JSONArray(devices.filter { it.uid in uids }.map {
        JSONObject().put("uid", it.uid).put("device", it.id).put("key", it.key)
    })

    private fun deliver(me: User, body: JSONObject, group: String, direct: Boolean) {
        val id = body.getString("id")
        val keys = body.getJSONArray("keys")
        for (index in 0 until keys.length()) {
            val key = keys.getJSONObject(index)
            val device = devices.first { it.id == key.getString("device") && it.uid == key.getInt("uid") }
            val box = if (direct) device.directBox else device.groupBox
            if (box.any { it.getString("id") == id }) continue
            box += JSONObject().put("group", group).put("id", id).put("sender", me.uid)
                .put("body", body.getString("body")).put("wrapped", key.getString("wrapped"))
                .put("created", System.currentTimeMillis() / 1000)
            if (device.uid != me.uid) {
                alerts[hex()] = JSONObject().put("kind", if (direct) "direct" else "group")
                    .put("target", if (direct) me.uid.toString() else group).put("owner", device.uid)
            }
        }
    }

    private fun mailbox(me: User, body: JSONObject): JSONObject {
        fun device() = devices.first { it.id == body.getString("device") && it.uid == me.uid }
        return when (val action = body.getString("action")) {
            "register", "direct-register" -> {
                val key = body.getString("key")
                val device = devices.firstOrNull { it.uid == me.uid && it.key == key }
                    ?: Device(hex(), me.uid, key).also { devices += it }
                JSONObject().put("device", device.id)
            }
            "keys" -> {
                val group = member(me, body.getString("group"))
                JSONObject().put("group", group.id).put("keys", keys(group.members))
            }
            "direct-keys" -> {
                val peer = body.getInt("peer")
                check(allowed(me.uid, peer))
                JSONObject().put("group", thread(me.uid, peer)).put("keys", keys(listOf(peer)))
            }
            "send" -> {
                val group = member(me, body.getString("group"))
                deliver(me, body, group.id, false)
                JSONObject().put("ok", true)
            }
            "direct-send" -> {
                val peer = body.getInt("peer")
                check(allowed(me.uid, peer))
                deliver(me, body, thread(me.uid, peer), true)
                JSONObject().put("ok", true)
            }
            "pull", "direct-pull" -> {
                val device = device()
                val box = if (action == "pull") device.groupBox else device.directBox
                JSONObject().put("messages", JSONArray(box.take(30)))
            }
            "ack" -> {
                val device = device()
                val ids = body.getJSONArray("messages").let { list -> List(list.length(), list::getString) }
                device.groupBox.removeAll { it.getString("id") in ids }
                device.directBox.removeAll { it.getString("id") in ids }
                JSONObject().put("ok", true)
            }
            "direct-mute", "direct-block" -> {
                val pair = me.uid to body.getInt("peer")
                if (action == "direct-mute") {
                    if (body.getBoolean("muted")) directMuted += pair else directMuted -= pair
                } else {
                    if (body.getBoolean("blocked")) directBlocked += pair else directBlocked -= pair
                }
                JSONObject().put("muted", pair in directMuted).put("blocked", pair in directBlocked)
                    .put("blockedByOther", (pair.second to pair.first) in directBlocked)
            }
            "direct-check" -> JSONObject().put("allowed", allowed(me.uid, body.getInt("peer")))
            "open" -> {
                val alert = alerts[body.getString("alert")]?.takeIf { it.getInt("owner") == me.uid }
                    ?: throw IllegalArgumentException("unknown alert")
                JSONObject().put("kind", alert.getString("kind")).put("target", alert.getString("target"))
            }
            else -> throw IllegalArgumentException(action)
        }
    }

    private fun allowed(me: Int, peer: Int): Boolean = peer in user(me).friends &&
        (me to peer) !in directBlocked && (peer to me) !in directBlocked &&
        peer !in user(me).blocked && me !in user(peer).blocked

    private companion object {
        const val RULES_VERSION = "1"
    }
}
