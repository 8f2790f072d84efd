// Stand-in for the live platform's HTTP API (the real servers can't be had here): a small working
// replacement on 127.0.0.1, in memory. Sign-in is a plain stand-in: a non-empty assertion for the
// configured app id gets a session token; every other route needs a valid bearer token.
package com.zb.live.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class LiveApiServer(private val appId: String) : AutoCloseable {
    /** One request as a route sees it. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject,
               val headers: Map<String, String>, val user: User?)

    class User(val id: Long) {
        @Volatile var diamond = 0L
        @Volatile var diamondDebt = 0L
        @Volatile var phone = ""
    }

    private class Session(val user: User, val expiresAt: Long)

    /** Answer of a route: HTTP status and JSON body. */
    class Reply(val status: Int, val body: JSONObject)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val usersByAssertion = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, String>()
    private val routes = mutableListOf<Pair<Regex, (Call, MatchResult) -> Reply>>()
    @Volatile var tokenTtlSeconds = 3600L
    /** Requests seen, as "METHOD /path", for checks. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("POST", "/auth/h5/assertion/exchange", open = true) { call, _ ->
            val assertion = call.body.optString("assertion")
            if (call.body.optString("app_id") != appId || assertion.isBlank()) {
                fail(403, 4003, "assertion refused")
            } else {
                val user = usersByAssertion.getOrPut(assertion) { User(usersByAssertion.size + 1001L) }
                val token = UUID.randomUUID().toString()
                sessions[token] = Session(user, System.currentTimeMillis() + tokenTtlSeconds * 1000)
                ok(JSONObject().put("access_token", token).put("expires_in", tokenTtlSeconds).put("user_id", user.id))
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
        route("POST", "/user/api/v1/wallet/recharge") { call, _ ->
            val amount = call.body.optLong("diamond")
            if (amount <= 0) return@route fail(400, 4001, "diamond must be positive")
            call.user!!.diamond += amount
            ok(JSONObject().put("diamond", call.user.diamond).put("diamond_debt", call.user.diamondDebt))
        }
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { Thread(it, "live-api").apply { isDaemon = true } }
        server.start()
    }

    /** Adds a route; `{name}` segments of the path match one segment. */
    fun route(method: String, path: String, open: Boolean = false, handler: (Call, MatchResult) -> Reply) {
        val pattern = Regex("$method " + path.replace(Regex("\\{\\w+\\}"), "([^/]+)"))
        routes += pattern to { call, match ->
            if (!open && call.user == null) fail(401, 401, "unauthorized") else handler(call, match)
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
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = token?.let { sessions[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }?.user
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val call = Call(exchange.requestMethod, path, query,
                if (raw.isBlank() || !raw.trimStart().startsWith("{")) JSONObject() else JSONObject(raw), headers, user)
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

    override fun close() = server.stop(0)

    companion object {
        fun ok(data: Any?): Reply = Reply(200, JSONObject().put("code", 0).put("message", "success").put("data", data ?: JSONObject.NULL))

        fun fail(status: Int, code: Int, message: String): Reply =
            Reply(status, JSONObject().put("code", code).put("message", message))
    }
}
