// Stands in for the app's backend, which cannot be had: a loopback HTTP server implementing each HttpApi endpoint over in-memory state.
package backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The backend on 127.0.0.1:[listenPort] (0 = any free port, bound at construction so [url] is known at
 * once). [signature] is the signing-certificate digest string the app sees; the AES keys of the
 * account requests are derived from it with the engine's Keys, as the app does.
 *
 * Routes: POST /api/<HttpApi method> (form-encoded; GET for getDomain), GET /sub/<phToken> (the
 * subscription YAML), and plain HTML pages /pay/<outTradeNo>, /78zccgy0nsgknh9n4/recharge,
 * /act/<id>, /share/<userId>.
 *
 * Billing is a stand-in: the server never pays an order by itself and new accounts have no VIP
 * time. Only the test hooks [payOrder], [giveVipDays] and [givePoints] change that; the reward balance
 * (withdrawable cash) only grows through [giveReward].
 */
class BackendServer(signature: String, listenPort: Int = 0, latestVersion: Int = 2002) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "backend-http").apply { isDaemon = true }
    }
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** The bound port. */
    val port: Int = http.address.port

    /** "http://127.0.0.1:<port>", the value for MMKV current_host. */
    val url: String = "http://127.0.0.1:$port"

    private val state = BackendState(signature, url, port, latestVersion)

    init {
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.executor = executor
    }

    fun start() {
        http.start()
        BackendState.log("listening on $url")
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /** Marks the order paid (adds its days, records the expense); false if it was already paid. */
    fun payOrder(outTradeNo: String): Boolean = synchronized(state) { state.payOrder(outTradeNo) }

    /** Adds VIP days to the account with this login name (or user id). */
    fun giveVipDays(account: String, days: Int) = synchronized(state) { state.giveVipDays(account, days) }

    /** Adds points to the account with this login name (or user id). */
    fun givePoints(account: String, points: Int) = synchronized(state) { state.givePoints(account, points) }

    /** Adds [amount] yuan (e.g. "12.50") to the reward balance of the account with this login name (or user id). */
    fun giveReward(account: String, amount: String) = synchronized(state) { state.giveReward(account, amount) }

    /** Ends every activity, as when all have expired: the activity list comes back empty. */
    fun endActivities() = synchronized(state) { state.activitiesEnded = true }

    /** The last code sent to this phone number / e-mail address / login name, or null. */
    fun lastCode(account: String): String? = synchronized(state) { state.lastCode(account) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = parseForm(ex.requestURI.rawQuery)
        try {
            when {
                path.startsWith("/api/") -> api(ex, path.removePrefix("/api/"), query)
                path.startsWith("/sub/") && ex.requestMethod == "GET" -> {
                    val sub = synchronized(state) { state.subscription(decode(path.removePrefix("/sub/"))) }
                    if (sub == null) {
                        send(ex, 403, "text/plain", "登录已失效")
                    } else {
                        ex.responseHeaders.add("subscription-userinfo", sub.first)
                        send(ex, 200, "text/yaml", sub.second)
                    }
                }
                path.startsWith("/pay/") -> page(ex, synchronized(state) { state.orderPage(decode(path.removePrefix("/pay/"))) })
                path == "/78zccgy0nsgknh9n4/recharge" -> page(ex, synchronized(state) { state.rechargePage(query["c"]) })
                path.startsWith("/act/") -> page(ex, synchronized(state) { state.activityPage(path.removePrefix("/act/")) })
                path.startsWith("/share/") -> page(ex, synchronized(state) { state.sharePage(decode(path.removePrefix("/share/"))) })
                else -> send(ex, 404, "text/plain", "not found")
            }
        } catch (e: Exception) {
            BackendState.log("$path failed: $e")
            send(ex, 500, "text/plain", "server error")
        }
    }

    private fun api(ex: HttpExchange, name: String, query: Map<String, String>) {
        val endpoint = state.endpoints[name] ?: return send(ex, 404, "text/plain", "not found")
        val method = if (name == "getDomain") "GET" else "POST"
        if (ex.requestMethod != method) return send(ex, 405, "text/plain", "method not allowed")
        val form = query + parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        val body = LinkedHashMap<String, Any?>()
        val json = synchronized(state) {
            val (code, message, data) = try {
                val ok = endpoint.run(form)
                Triple(endpoint.ok, ok.message, ok.data)
            } catch (e: ApiError) {
                Triple(e.code, e.message, e.data)
            }
            body["code"] = if (endpoint.style.intCode) code else code.toString()
            body[endpoint.style.messageKey] = message
            if (data != null) body["data"] = data
            gson.toJson(body)
        }
        BackendState.log("/api/$name -> ${body["code"]}")
        if (endpoint.encoded) {
            send(ex, 200, "text/plain", Base64.getEncoder().encodeToString(json.toByteArray(Charsets.UTF_8)))
        } else {
            send(ex, 200, "application/json", json)
        }
    }

    private fun page(ex: HttpExchange, html: String?) =
        if (html == null) send(ex, 404, "text/plain", "not found") else send(ex, 200, "text/html", html)

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

    private fun parseForm(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val i = pair.indexOf('=')
            if (i < 0) decode(pair) to "" else decode(pair.substring(0, i)) to decode(pair.substring(i + 1))
        }
    }
}
