// Stand-in for the Pikcha backend (the app's REST server, which is not in this repo): a small in-memory HTTP
// server on loopback that does the work of the endpoints the app calls (data/api/**): device and VK sign-in,
// profile, push token, presence, groups, members, invites by code and by link, join requests, pictures (served
// without auth at absolute urls) and reactions. Nothing is persisted. Run: main(args) with a port (0 = a free one);
// the app reaches it through -Dpikcha.api.url=<the printed base url>.
package pikcha.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** `PikchaServer(port).start()` gives the base url; requests are handled one at a time on the server's thread. */
class PikchaServer(private val port: Int = 0) {

    private class User(val id: String) {
        var name = ""
        var vkId: String? = null
        var pushToken: String? = null
        var lastSeenAt: Long? = null
    }

    private class Member(val userId: String, var role: String, val joinedAt: Long, val joinMethod: String?)

    private class Picture(val id: String, val authorId: String, val caption: String?, val sentAt: Long) {
        val reactions = LinkedHashMap<String, String>() // userId -> emoji
    }

    private class Group(val id: String, var name: String) {
        val members = mutableListOf<Member>()
        val requests = mutableListOf<String>() // userIds waiting for the owner
        var picture: Picture? = null
        var code = ""
        var linkToken = ""
        var expiresAt = 0L
        val owner get() = members.first { it.role == OWNER }
        fun has(userId: String) = members.any { it.userId == userId }
    }

    private class Reply(val status: Int, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")
    private class Fail(val status: Int, val error: String) : Exception(error)

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, String>() // bearer token -> userId
    private val groups = LinkedHashMap<String, Group>()
    private val images = HashMap<String, ByteArray>()
    private var http: HttpServer? = null
    private var baseUrl = ""

    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0)
        server.createContext("/", ::handle)
        server.start()
        http = server
        baseUrl = "http://$HOST:${server.address.port}"
        return baseUrl
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** The push token the user last sent (PUT /me/push-token); the app's API has no call that reads it back. */
    fun pushToken(userId: String): String? = users[userId]?.pushToken

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Fail) {
            json(buildJsonObject { put("error", e.error) }, e.status)
        } catch (e: Exception) {
            json(buildJsonObject { put("error", "bad_request") }, 400)
        }
        val bytes = reply.bytes
        if (bytes != null) ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val m = ex.requestMethod
        val p = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        if (m == "GET" && p.size == 2 && p[0] == "pictures") {
            return Reply(200, images[p[1]] ?: throw Fail(404, "picture_not_found"), "image/jpeg")
        }
        if (m == "POST" && p == listOf("auth", "device")) {
            val user = newUser()
            return json(buildJsonObject { put("userId", user.id); put("token", newToken(user)) })
        }
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { tokens[it] }?.let { users[it] } ?: throw Fail(401, "unauthorized")
        val body by lazy { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
        return when {
            m == "POST" && p == listOf("auth", "vk") -> signInVk(me, body)
            m == "GET" && p == listOf("me") -> json(meJson(me))
            m == "PUT" && p == listOf("me") -> json(meJson(me.apply { name = body.str("name").orEmpty().trim() }))
            m == "PUT" && p == listOf("me", "push-token") -> noContent().also { me.pushToken = body.str("token") }
            m == "POST" && p == listOf("me", "seen") -> noContent().also { me.lastSeenAt = now() }
            m == "GET" && p == listOf("groups") ->
                json(JsonArray(groups.values.filter { it.has(me.id) || me.id in it.requests }.map { view(it, me) }))
            m == "POST" && p == listOf("groups") -> {
                val group = Group(UUID.randomUUID().toString(), body.str("name").orEmpty().trim())
                group.members += Member(me.id, OWNER, now(), null)
                newInvite(group)
                groups[group.id] = group
                json(view(group, me))
            }
            p[0] == "groups" && p.size > 1 ->
                onGroup(m, p.drop(2), groups[p[1]] ?: throw Fail(404, "group_not_found"), me, ex) { body }
            p[0] == "invites" && p.size > 1 -> {
                val code = normalize(p[1])
                onInvite(m, p.drop(2), me, "code") { normalize(it.code) == code }
            }
            p[0] == "links" && p.size > 1 -> onInvite(m, p.drop(2), me, "link") { it.linkToken == p[1] }
            else -> throw Fail(404, "not_found")
        }
    }

    /** The VK token the VK ID stand-in hands out names the VK user; the same VK user always gets the same Pikcha user. */
    private fun signInVk(me: User, body: JsonObject): Reply {
        val vkId = body.str("accessToken")?.takeIf { it.startsWith("vk:") && it.length > 3 }?.removePrefix("vk:")
            ?: throw Fail(400, "vk_token_invalid")
        // The first sign-in links the current device's user, unless it is already linked to another VK user.
        val user = users.values.firstOrNull { it.vkId == vkId }
            ?: (if (me.vkId == null) me else newUser()).also { it.vkId = vkId }
        return json(buildJsonObject { put("token", newToken(user)); put("name", user.name) })
    }

    private fun onGroup(m: String, rest: List<String>, g: Group, me: User, ex: HttpExchange, body: () -> JsonObject): Reply {
        if (m == "DELETE" && rest == listOf("join-request")) {
            if (!g.requests.remove(me.id)) throw Fail(404, "request_not_found")
            return noContent()
        }
        if (!g.has(me.id)) throw Fail(404, "group_not_found")
        val isOwner = g.owner.userId == me.id
        when {
            m == "PATCH" && rest.isEmpty() -> g.name = body().str("name").orEmpty().trim()
            m == "PUT" && rest == listOf("picture") -> upload(g, me, ex)
            m == "PUT" && rest == listOf("reaction") -> g.picture?.reactions?.let { reactions ->
                // One reaction per member: a new emoji replaces mine, none clears it.
                val emoji = body().str("emoji")
                if (emoji == null) reactions.remove(me.id) else reactions[me.id] = emoji
            }
            m == "POST" && rest == listOf("invite", "reset") -> newInvite(g)
            m == "POST" && rest == listOf("leave") -> return noContent().also { leave(g, me.id) }
            !isOwner -> throw Fail(403, "owner_only")
            m == "DELETE" && rest.size == 2 && rest[0] == "members" && rest[1] != me.id ->
                g.members.removeAll { it.userId == rest[1] }
            m == "POST" && rest.size == 3 && rest[0] == "join-requests" && rest[2] in setOf("approve", "reject") -> {
                if (!g.requests.remove(rest[1])) throw Fail(404, "request_not_found")
                // A rejected request also retires the invite it came with.
                if (rest[2] == "approve") g.members += Member(rest[1], "member", now(), "code") else newInvite(g)
            }
            else -> throw Fail(404, "not_found")
        }
        return json(view(g, me))
    }

    private fun upload(g: Group, me: User, ex: HttpExchange) {
        val bytes = ex.requestBody.readBytes()
        if (bytes.isEmpty()) throw Fail(400, "picture_required")
        if (bytes.size > MAX_PICTURE_BYTES) throw Fail(413, "picture_too_large")
        val caption = ex.requestHeaders.getFirst("X-Picture-Caption")
            ?.let { URLDecoder.decode(it, Charsets.UTF_8).trim() }?.takeIf { it.isNotEmpty() }
        val picture = Picture(UUID.randomUUID().toString(), me.id, caption, now())
        images[picture.id] = bytes
        g.picture = picture
    }

    /** An owner who leaves hands the group to the earliest member; the last one to leave deletes it. */
    private fun leave(g: Group, userId: String) {
        g.members.removeAll { it.userId == userId }
        if (g.members.isEmpty()) groups.remove(g.id)
        else if (g.members.none { it.role == OWNER }) g.members.first().role = OWNER
    }

    /** GET …/{code|token}: the preview; POST …/join: a join request to the owner (code) or membership (link). */
    private fun onInvite(m: String, rest: List<String>, me: User, method: String, match: (Group) -> Boolean): Reply {
        val g = groups.values.firstOrNull { match(it) && it.expiresAt > now() } ?: throw Fail(404, "invite_not_found")
        if (g.has(me.id)) throw Fail(409, "own_invite")
        when {
            m == "GET" && rest.isEmpty() ->
                return json(buildJsonObject { put("code", g.code); put("ownerName", users.getValue(g.owner.userId).name) })
            m == "POST" && rest == listOf("join") && method == "link" -> {
                g.requests.remove(me.id)
                g.members += Member(me.id, "member", now(), method)
            }
            m == "POST" && rest == listOf("join") -> if (me.id !in g.requests) g.requests += me.id
            else -> throw Fail(404, "not_found")
        }
        return json(view(g, me))
    }

    /** The group as [me] sees it: a pending requester sees only its owner. */
    private fun view(g: Group, me: User): JsonObject = buildJsonObject {
        val active = g.has(me.id)
        put("id", g.id)
        put("name", g.name)
        put("status", if (active) "active" else "pending")
        putJsonArray("members") {
            for (member in if (active) g.members else listOf(g.owner)) addJsonObject {
                val user = users.getValue(member.userId)
                put("id", user.id)
                put("name", user.name)
                put("role", member.role)
                put("isMe", user.id == me.id)
                put("joinedAt", member.joinedAt)
                put("joinMethod", member.joinMethod)
                put("lastSeenAt", user.lastSeenAt)
            }
        }
        if (!active) return@buildJsonObject
        g.picture?.let { picture ->
            putJsonObject("picture") {
                put("id", picture.id)
                put("url", "$baseUrl/pictures/${picture.id}")
                put("authorId", picture.authorId)
                put("authorName", users.getValue(picture.authorId).name)
                put("caption", picture.caption)
                put("sentAt", picture.sentAt)
                putJsonArray("reactions") {
                    picture.reactions.forEach { (userId, emoji) ->
                        addJsonObject { put("userId", userId); put("name", users.getValue(userId).name); put("emoji", emoji) }
                    }
                }
            }
        }
        putJsonObject("invite") {
            put("code", g.code)
            put("link", LINK_PREFIX + g.linkToken)
            put("expiresAt", g.expiresAt)
        }
        if (g.owner.userId == me.id) putJsonArray("joinRequests") {
            g.requests.forEach { addJsonObject { put("id", it); put("name", users.getValue(it).name) } }
        }
    }

    private fun meJson(me: User) = buildJsonObject {
        put("id", me.id)
        put("name", me.name)
        put("vkLinked", me.vkId != null)
    }

    private fun newUser() = User(UUID.randomUUID().toString()).also { users[it.id] = it }

    private fun newToken(user: User) = UUID.randomUUID().toString().also { tokens[it] = user.id }

    /** A fresh, unused code "XXXX-XXXX" and link token, valid for a day. */
    private fun newInvite(g: Group) {
        do {
            val code = List(8) { CODE_ALPHABET.random() }.joinToString("")
            g.code = code.take(4) + "-" + code.drop(4)
        } while (groups.values.any { it !== g && it.code == g.code })
        g.linkToken = UUID.randomUUID().toString().replace("-", "")
        g.expiresAt = now() + TimeUnit.DAYS.toMillis(1)
    }

    /** The code as typed: "abcd 2345", "ABCD-2345" -> "ABCD2345". */
    private fun normalize(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun json(element: JsonElement, status: Int = 200) = Reply(status, element.toString().toByteArray())

    private fun noContent() = Reply(204)

    private fun now() = System.currentTimeMillis()

    private companion object {
        const val HOST = "127.0.0.1"
        const val OWNER = "owner"
        const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        const val LINK_PREFIX = "https://app.example/j/"
        const val MAX_PICTURE_BYTES = 10 shl 20
    }
}

/** Starts the server: `main(port)`, default 8080 (0 = a free port), and prints its base url. */
fun main(args: Array<String>) {
    println("Pikcha server: " + PikchaServer(args.firstOrNull()?.toInt() ?: 8080).start())
}
