// Stand-in for the live platform's HTTP API (the real servers can't be had here): a small working
// replacement on 127.0.0.1, in memory. Sign-in is a plain stand-in: a non-empty assertion for the
// configured app id gets a session token; every other route needs a valid bearer token. Given an
// SSLContext it serves HTTPS on three origins: the domain-pool service and two API domains.
package com.zb.live.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import javax.net.ssl.SSLContext
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import com.google.crypto.tink.subtle.Ed25519Sign
import io.agora.chat.ChatService
import io.agora.rtc2.RtcEngine
import org.json.JSONObject

class LiveApiServer @JvmOverloads constructor(private val appId: String, ssl: SSLContext? = null) : AutoCloseable {
    /** A live room: its host's RTC uid and whether it is on air. */
    class Room(val id: String, val hostRtcUid: Int) {
        @Volatile var live = true
        /** A ticketed room: viewers without a ticket may not watch. */
        @Volatile var ticketed = false
        val sessionId = nextId()
        val chatroomId = "room-$id"
    }

    /** A one-to-one call with an anchor. */
    class OneOnOne(val id: Long, val anchorId: String, val kind: String, val caller: User) {
        @Volatile var status = "ringing"
        /** The call's RTC token; a new one replaces it before the old expires. */
        @Volatile var rtcToken = "token-$id"
        @Volatile var endReason = ""
        val channel = "call-$id"
        val rtcUid = (caller.id % 100000).toInt() + 1
    }

    /** One request as a route sees it. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject,
               val headers: Map<String, String>, val user: User?, val files: Map<String, ByteArray> = emptyMap())

    class User(val id: Long) {
        @Volatile var diamond = 0L
        @Volatile var diamondDebt = 0L
        @Volatile var phone = ""
    }

    private class Session(val user: User, val expiresAt: Long)

    /** Answer of a route: HTTP status and JSON body. */
    class Reply(val status: Int, val body: JSONObject)

    private val servers: List<HttpServer> = if (ssl == null) listOf(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
    else List(3) { HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) } }
    private val scheme = if (ssl == null) "http" else "https"
    private val server = servers[0]
    /** Failure reports the pool received (`POST /v1/domains/failed` bodies). */
    val failureReports: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** Requests seen, as "ORIGIN METHOD /path". */
    val originLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val sessions = ConcurrentHashMap<String, Session>()
    /** The users, by the login assertion that made them. */
    val usersByAssertion = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, String>()
    private val routes = mutableListOf<Pair<Regex, (Call, MatchResult) -> Reply>>()
    @Volatile var tokenTtlSeconds = 3600L
    /** The app key of the IM service and the Agora RTC app id this server hands out. */
    val imAppKey = "im-$appId"
    val agoraAppId = "rtc-$appId"
    val rooms = ConcurrentHashMap<String, Room>()
    val calls = ConcurrentHashMap<Long, OneOnOne>()
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val privateChats = ConcurrentHashMap<Long, MutableList<JSONObject>>()
    /** Requests seen, as "METHOD /path", for checks. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = origin(0)

    /** The origin of a listener: 0 is the pool service (or the only one), 1 and 2 API domains. */
    fun origin(index: Int): String = "$scheme://127.0.0.1:${servers[index].address.port}"

    private val seedSigner = Ed25519Sign.KeyPair.newKeyPair()
    private val seedAesKey = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }

    /** The keys a client verifies and decrypts this server's domain snapshot with: kid to (public key, AES key), base64. */
    val seedKeys: Map<String, Map<String, String>>
        get() = mapOf("s1" to mapOf("publicKey" to b64(seedSigner.publicKey), "encryptionKey" to b64(seedAesKey)))

    /** The signed, encrypted snapshot of the pool service origins (format dp-seed-1). */
    private fun seed(product: String): JSONObject {
        val payload = JSONObject().put("tier", "domains").put("product_code", product).put("version", 1).put("ttl_sec", 600)
            .put("domains", org.json.JSONArray().put(origin(0)))
        val nonce = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(seedAesKey, "AES"), javax.crypto.spec.GCMParameterSpec(128, nonce))
        val fields = listOf("dp-seed-1", "A256GCM+Ed25519", "s1", "domains", product, "1", "600",
            b64(nonce), b64(cipher.doFinal(payload.toString().toByteArray())))
        return JSONObject().put("format", fields[0]).put("alg", fields[1]).put("kid", fields[2]).put("tier", fields[3])
            .put("product_code", product).put("version", 1).put("ttl_sec", 600).put("nonce", fields[7]).put("ciphertext", fields[8])
            .put("sig", b64(Ed25519Sign(seedSigner.privateKey).sign(fields.joinToString("\n").toByteArray())))
    }

    private fun b64(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)

    /** An API domain stops answering. */
    fun failOrigin(index: Int) = servers[index].stop(0)

    init {
        route("POST", "/auth/h5/assertion/exchange", open = true) { call, _ ->
            val assertion = call.body.optString("assertion")
            if (call.body.optString("app_id") != appId || assertion.isBlank()) {
                fail(403, 4003, "assertion refused")
            } else {
                val user = usersByAssertion.getOrPut(assertion) { User(usersByAssertion.size + 1001L) }
                val token = UUID.randomUUID().toString()
                sessions[token] = Session(user, System.currentTimeMillis() + tokenTtlSeconds * 1000)
                ok(JSONObject().put("access_token", token).put("expires_in", tokenTtlSeconds).put("user_id", user.id)
                    .put("agora_app_id", agoraAppId))
            }
        }
        route("POST", "/auth/h5/code/send") { call, _ ->
            val phone = call.body.optString("phone")
            if (!phone.matches(Regex("\\d{6,15}"))) return@route fail(400, 4001, "invalid phone")
            codes[phone] = (100000 + (Math.random() * 900000).toInt()).toString()
            ok(JSONObject().put("sent", true))
        }
        route("POST", "/auth/h5/code/login") { call, _ ->
            val phone = call.body.optString("phone")
            if (codes[phone] == null || codes[phone] != call.body.optString("code")) {
                return@route fail(400, 4002, "invalid code")
            }
            codes.remove(phone)
            call.user!!.phone = phone
            ok(JSONObject().put("user_id", call.user.id).put("phone", phone))
        }
        route("GET", "/user/api/v1/profile") { call, _ ->
            ok(JSONObject().put("user_id", call.user!!.id).put("phone", call.user.phone))
        }
        route("GET", "/user/api/v1/wallet") { call, _ ->
            ok(JSONObject().put("diamond", call.user!!.diamond).put("diamond_debt", call.user.diamondDebt))
        }
        route("GET", "/app/api/v1/h5/release") { _, _ ->
            ok(JSONObject().put("version_code", 1).put("version_name", "1.0.0").put("url", "$baseUrl/h5/index.html"))
        }
        route("POST", "/message/api/v1/im/token") { call, _ ->
            ok(JSONObject().put("token", ChatService.INSTANCE.issueToken(imAppKey, imUser(call.user!!))))
        }
        route("POST", "/room/api/v1/rooms/{id}/enter") { call, match ->
            val room = rooms[match.groupValues[1]]?.takeIf { it.live } ?: return@route fail(200, 6002, "room closed")
            val user = call.user!!
            ok(JSONObject()
                .put("room_id", room.id.toLongOrNull() ?: 0).put("session_id", room.sessionId)
                .put("rtc_channel", "live-${room.id}").put("rtc_token", UUID.randomUUID().toString())
                .put("rtc_token_uid", (user.id % 100000).toInt() + 1).put("rtc_host_uid", room.hostRtcUid)
                .put("im", JSONObject().put("appkey", imAppKey).put("user_id", imUser(user))
                    .put("token", ChatService.INSTANCE.issueToken(imAppKey, imUser(user)))
                    .put("chatroom_id", room.chatroomId).put("expire_at", System.currentTimeMillis() / 1000 + 3600))
                .put("chat", JSONObject().put("mode", "live").put("status", "ready").put("ready", true))
                .put("online_count", 1).put("playback_session_id", room.sessionId)
                .put("live_access", JSONObject().put("access_mode", if (room.ticketed) "ticket" else "free")
                    .put("allowed", !room.ticketed).put("final_allowed", !room.ticketed)
                    .put("next_action", if (room.ticketed) "buy_ticket" else "none")))
        }
        route("POST", "/common/api/v1/upload") { call, _ ->
            val file = call.files["file"] ?: return@route fail(400, 4001, "file required")
            val path = "/uploads/${call.body.optString("purpose", "common")}/${nextId()}"
            uploads[path] = file
            ok(JSONObject().put("path", path).put("size", file.size))
        }
        route("POST", "/message/api/v1/chat/messages") { call, _ ->
            val to = call.body.optLong("to")
            val content = call.body.optString("content")
            if (to <= 0 || content.isBlank()) return@route fail(400, 4001, "to and content required")
            ok(sendPrivate(call.user!!.id, to, content))
        }
        route("POST", "/room/api/v1/1v1/anchors/{id}/calls") { call, match ->
            val kind = call.body.optString("kind")
            if (kind !in setOf("voice", "video")) return@route fail(400, 4001, "invalid kind")
            val created = OneOnOne(nextId(), match.groupValues[1], kind, call.user!!)
            calls[created.id] = created
            ok(callJson(created))
        }
        route("GET", "/room/api/v1/1v1/calls/{id}") { call, match ->
            ownCall(call, match)?.let { ok(callJson(it)) } ?: fail(404, 4004, "no such call")
        }
        route("POST", "/room/api/v1/1v1/calls/{id}/rtc") { call, match ->
            val found = ownCall(call, match) ?: return@route fail(404, 4004, "no such call")
            if (call.body.optBoolean("connected") && found.status == "connecting") found.status = "active"
            ok(callJson(found))
        }
        route("POST", "/room/api/v1/1v1/calls/{id}/{action}") { call, match ->
            val found = ownCall(call, match) ?: return@route fail(404, 4004, "no such call")
            when (match.groupValues[2]) {
                "cancel" -> if (found.status == "ringing") found.status = "cancelled"
                "hangup" -> if (found.status !in CALL_ENDED) found.status = "ended"
                else -> return@route fail(404, 404, "not found")
            }
            found.endReason = "caller_${match.groupValues[2]}"
            ok(callJson(found))
        }
        route("GET", "/user/healthz", open = true) { _, _ -> Reply(200, JSONObject().put("service", "user").put("status", "ok")) }
        route("GET", "/v1/domains/available", open = true) { call, _ ->
            if (call.headers["x-api-key"] != POOL_API_KEY) return@route fail(401, 401, "bad api key")
            val domains = (1 until servers.size).map { JSONObject().put("base_url", origin(it)).put("type", "api").put("health_check_path", "/user/healthz") }
            Reply(200, JSONObject().put("product_code", call.query["product"]).put("province_code", call.query["province"].orEmpty())
                .put("revision", 1).put("server_time", System.currentTimeMillis() / 1000).put("domains", org.json.JSONArray(domains.take(3))))
        }
        route("GET", "/cdn/api-list.json", open = true) { _, _ ->
            val domains = (1 until servers.size).map { JSONObject().put("type", "api").put("base_url", origin(it)).put("priority", it) }
            ok(JSONObject().put("revision", 1).put("server_time", System.currentTimeMillis() / 1000).put("domains", org.json.JSONArray(domains)))
        }
        route("GET", "/seed/domains", open = true) { call, _ -> Reply(200, seed(call.query["product"] ?: "live")) }
        route("GET", RESOURCE_PROBE_PATH, open = true) { _, _ -> Reply(200, JSONObject().put("ok", true)) }
        route("POST", "/v1/domains/failed", open = true) { call, _ ->
            if (call.headers["x-api-key"] != POOL_API_KEY) return@route fail(401, 401, "bad api key")
            failureReports += call.body
            ok(JSONObject())
        }
        val executor = Executors.newCachedThreadPool { Thread(it, "live-api").apply { isDaemon = true } }
        servers.forEach {
            it.createContext("/message/api/v1/chat/events") { exchange -> streamChat(exchange) }
            it.createContext("/") { exchange -> handle(exchange) }
            it.executor = executor
            it.start()
        }
    }

    /** Adds a route; `{name}` segments of the path match one segment. */
    fun route(method: String, path: String, open: Boolean = false, handler: (Call, MatchResult) -> Reply) {
        val pattern = Regex("$method " + path.replace(Regex("\\{\\w+\\}"), "([^/]+)"))
        routes += pattern to { call, match ->
            if (!open && call.user == null) fail(401, 401, "unauthorized") else handler(call, match)
        }
    }

    /** Opens a live room (its chat room too). */
    fun openRoom(id: String, hostRtcUid: Int = 9000): Room = Room(id, hostRtcUid).also {
        rooms[id] = it
        ChatService.INSTANCE.openRoom(it.chatroomId)
        RtcEngine.publish("live-$id", hostRtcUid)
    }

    /** A private message from one user to another: both users' streams carry it. */
    fun sendPrivate(from: Long, to: Long, content: String): JSONObject {
        val message = JSONObject().put("from", from).put("to", to).put("content", content)
        listOf(to, from).distinct().forEach { id ->
            val list = privateChats.getOrPut(id) { java.util.Collections.synchronizedList(mutableListOf()) }
            synchronized(list) { list += JSONObject(message.toString()).put("id", list.size + 1) }
        }
        return message
    }

    /** False while the chat service is down for maintenance: streams are answered with a JSON error. */
    @Volatile var chatStreamOpen = true

    /** The anchor picks up: the call connects. */
    fun answerCall(id: Long) {
        calls[id]?.takeIf { it.status == "ringing" }?.let {
            it.status = "connecting"
            RtcEngine.publish(it.channel, ANCHOR_RTC_UID)
        }
    }

    /** The IM user of an account. */
    fun imUser(user: User): String = "u${user.id}"

    /** A file uploaded under its path. */
    fun upload(path: String): ByteArray? = uploads[path]

    private fun ownCall(call: Call, match: MatchResult): OneOnOne? =
        calls[match.groupValues[1].toLongOrNull() ?: -1]?.takeIf { it.caller === call.user }

    private fun callJson(call: OneOnOne): JSONObject = JSONObject()
        .put("call_id", call.id.toString()).put("kind", call.kind).put("status", call.status)
        .put("peer_nickname", "anchor ${call.anchorId}").put("end_reason", call.endReason)
        .put("channel", call.channel).put("rtc_token", call.rtcToken).put("rtc_uid", call.rtcUid.toString())
        .put("expire_at", System.currentTimeMillis() / 1000 + 3600)

    /** The private-chat stream: the user's messages after after_message, then new ones as they come. */
    private fun streamChat(exchange: HttpExchange) {
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { sessions[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }?.user
        log += "GET /message/api/v1/chat/events"
        if (user == null || !chatStreamOpen) {
            val reply = if (user == null) fail(401, 401, "unauthorized") else fail(200, 503, "chat under maintenance")
            val bytes = reply.body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        var after = exchange.requestURI.rawQuery.orEmpty().substringAfter("after_message=", "0").substringBefore('&').toIntOrNull() ?: 0
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val list = privateChats.getOrPut(user.id) { java.util.Collections.synchronizedList(mutableListOf()) }
        try {
            exchange.responseBody.use { out ->
                while (true) {
                    val fresh = synchronized(list) { list.filter { it.getInt("id") > after } }
                    for (message in fresh) {
                        out.write("event: message\ndata: $message\n\n".toByteArray())
                        after = message.getInt("id")
                    }
                    out.write(":\n".toByteArray())
                    out.flush()
                    Thread.sleep(100)
                }
            }
        } catch (e: Exception) {
            // The client went away.
        }
    }

    /** The code sent to a phone (what the SMS would carry). */
    fun sentCode(phone: String): String? = codes[phone]

    /** Ends every session, as a server-side logout does. */
    fun revokeSessions() = sessions.clear()

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            log += "${exchange.requestMethod} $path"
            originLog += "$scheme://127.0.0.1:${exchange.localAddress.port} ${exchange.requestMethod} $path"
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = token?.let { sessions[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }?.user
            val bytes = exchange.requestBody.readBytes()
            val raw = bytes.toString(Charsets.ISO_8859_1)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val boundary = headers["content-type"]?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
            val (fields, files) = if (boundary != null) multipart(raw, boundary) else JSONObject() to emptyMap()
            val text = bytes.toString(Charsets.UTF_8)
            val call = Call(exchange.requestMethod, path, query,
                if (boundary != null) fields else if (text.isBlank() || !text.trimStart().startsWith("{")) JSONObject() else JSONObject(text),
                headers, user, files)
            routes.firstNotNullOfOrNull { (pattern, handler) ->
                pattern.matchEntire("${call.method} $path")?.let { handler(call, it) }
            } ?: fail(404, 404, "not found")
        } catch (e: Exception) {
            fail(500, 500, e.toString())
        }
        val bytes = reply.body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Form fields and files of a multipart body (read as ISO-8859-1, so file bytes survive). */
    private fun multipart(raw: String, boundary: String): Pair<JSONObject, Map<String, ByteArray>> {
        val fields = JSONObject()
        val files = mutableMapOf<String, ByteArray>()
        raw.split("--$boundary").forEach { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            if ("filename=" in head) files[name] = content.toByteArray(Charsets.ISO_8859_1) else fields.put(name, content)
        }
        return fields to files
    }

    override fun close() = servers.forEach { it.stop(0) }

    companion object {
        private val ids = java.util.concurrent.atomic.AtomicLong(1000)
        private val CALL_ENDED = setOf("ended", "rejected", "timeout", "cancelled")
        const val ANCHOR_RTC_UID = 7_777
        /** The key the domain-pool service asks for. */
        const val POOL_API_KEY = "pool-key"
        const val RESOURCE_PROBE_PATH = "/admin-assets/2026-10-19/20261019_cc869633-0536-4a19-ad12-95170dcbdaae.txt"

        fun nextId(): Long = ids.incrementAndGet()

        fun ok(data: Any?): Reply = Reply(200, JSONObject().put("code", 0).put("message", "success").put("data", data ?: JSONObject.NULL))

        fun fail(status: Int, code: Int, message: String): Reply =
            Reply(status, JSONObject().put("code", code).put("message", message))
    }
}
