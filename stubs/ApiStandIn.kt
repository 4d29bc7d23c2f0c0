// Stand-in for the app's API server, which can't be had here. A small in-process HTTP server (JDK
// com.sun.net.httpserver + org.json) on 127.0.0.1 that answers every route AuthApi and its extension files
// call, in the envelope AuthApi.request reads, computed from in-memory state (starting data: stubs/data.json).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal const val PREFIX = "/api/v1/"

// A reply outside the JSON envelope: APK bytes, images, the /aads page.
internal class Raw(val status: Int, val type: String, val bytes: ByteArray)
internal class Part(val fileName: String?, val type: String, val bytes: ByteArray)
internal class Route(val method: String, val regex: Regex, val auth: Int, val handler: (Call) -> Any?)

internal class Call(val st: State, val query: Map<String, String>, val body: JSONObject, val parts: List<Part>, val headers: Map<String, String>, val groups: List<String>) {
    var user: User? = null
    var sess: Sess? = null
    val u: User get() = user!!
    fun id(i: Int = 0) = groups[i].toLong()
    fun q(name: String) = query[name]?.trim()?.ifEmpty { null }
    fun locale() = (q("locale") ?: q("language") ?: user?.locale ?: "en").take(2)
    fun installation() = body.optString("installation_id").ifBlank { headers["x-android-installation"].orEmpty() }
    fun file() = parts.firstOrNull { it.fileName != null } ?: fail(422, "FILE_REQUIRED", "Choose a file")
}

class ApiStandIn(dataFile: File = File("stubs/data.json")) {
    internal val st = State(JSONObject(dataFile.readText()))
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    // "http://127.0.0.1:PORT/api/v1/", the path prefix of BuildConfig.API_BASE_URL.
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}$PREFIX"

    init {
        authRoutes(); appRoutes(); accountRoutes(); taskRoutes(); surfRoutes(); contestRoutes(); challengeRoutes()
    }

    fun start(port: Int = 0): ApiStandIn {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    // Test hooks: the current two-factor code of an account (its secret is in the data file), and whether
    // the server asks for a forced update.
    fun totpCode(username: String): String = synchronized(st) { totp(st.userByName(username)!!.totp!!, st.now()) }
    var forceUpdate: Boolean
        get() = synchronized(st) { st.forceUpdate }
        set(value) = synchronized(st) { st.forceUpdate = value }
    // Routes (e.g. "wallet/balances") that answer 503, as a server with one part down.
    @Volatile var unavailable: Set<String> = emptySet()

    // "{id}" matches a number; auth: 0 none, 1 optional, 2 required.
    internal fun route(method: String, path: String, auth: Int, handler: (Call) -> Any?) {
        routes += Route(method, Regex(path.replace("{id}", "([0-9]+)")), auth, handler)
    }
    internal fun get(path: String, auth: Int = 2, handler: (Call) -> Any?) = route("GET", path, auth, handler)
    internal fun post(path: String, auth: Int = 2, handler: (Call) -> Any?) = route("POST", path, auth, handler)

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val bytes = ex.requestBody.readBytes()
            synchronized(st) { dispatch(ex, bytes) }
        } catch (e: ApiError) {
            json(e.status, obj("success" to false, "error" to obj("code" to e.code, "message" to e.message, "challenge" to e.challenge)))
        } catch (e: Exception) {
            json(500, obj("success" to false, "error" to obj("code" to "SERVER_ERROR", "message" to e.toString())))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun json(status: Int, o: JSONObject) = Raw(status, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun dispatch(ex: HttpExchange, bytes: ByteArray): Raw {
        val path = ex.requestURI.rawPath
        if (path == "/aads") return aadsPage()
        if (path.startsWith("/assets/images/")) return image(path.substringAfterLast('/'))
        if (!path.startsWith(PREFIX)) fail(404, "NOT_FOUND", "No such page")
        val route = URLDecoder.decode(path.removePrefix(PREFIX).trimEnd('/'), "UTF-8")
        if (route in unavailable) fail(503, "SERVICE_UNAVAILABLE", "The service is unavailable, try again later")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
        val type = headers["content-type"].orEmpty()
        val parts = if (type.startsWith("multipart/form-data")) multipart(type, bytes) else emptyList()
        val text = String(bytes).trim()
        val body = if (parts.isEmpty() && text.startsWith("{")) JSONObject(text) else JSONObject()
        st.tick()
        val matches = routes.mapNotNull { r -> r.regex.matchEntire(route)?.let { r to it } }
        if (matches.isEmpty()) fail(404, "ROUTE_NOT_FOUND", "Unknown route $route")
        val (r, m) = matches.firstOrNull { it.first.method == ex.requestMethod } ?: fail(405, "METHOD_NOT_ALLOWED", "Method not allowed")
        val call = Call(st, query, body, parts, headers, m.groupValues.drop(1))
        if (r.auth > 0) {
            val token = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.ifEmpty { null } ?: headers["x-access-token"]
            val s = token?.let { st.sessions[it] }?.takeIf { !it.revoked && it.accessExp > st.now() }
            if (s == null && r.auth == 2) fail(401, "UNAUTHENTICATED", "Your session has expired, sign in again")
            s?.user?.lastSeen = st.now()
            call.user = s?.user
            call.sess = s
        }
        val result = r.handler(call)
        return result as? Raw ?: json(200, obj("success" to true, "data" to result))
    }
}

internal fun multipart(contentType: String, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: return emptyList()
    // ISO-8859-1 maps each byte to one char and back, so file bytes survive the split.
    return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { p ->
        val chunk = p.removePrefix("\r\n")
        val cut = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val head = chunk.substring(0, cut)
        Part(Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
            Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1)?.lowercase().orEmpty(),
            chunk.substring(cut + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

// The app's upload rules: JPEG, PNG, WebP or PDF, 1 byte to 5 MiB.
internal fun Call.upload(): Evidence {
    val f = file()
    val ext = f.fileName.orEmpty().substringAfterLast('.', "").lowercase().replace("jpg", "jpeg")
    val mime = f.type.takeIf { it in UPLOAD_TYPES } ?: UPLOAD_TYPES.firstOrNull { ext.isNotEmpty() && it.endsWith("/$ext") }
        ?: fail(422, "FILE_TYPE_INVALID", "Only JPEG, PNG, WebP or PDF files are accepted")
    if (f.bytes.isEmpty() || f.bytes.size > 5 * 1024 * 1024) fail(413, "FILE_TOO_LARGE", "The file must be at most 5 MB")
    return Evidence(st.nextId(), f.fileName.orEmpty(), mime, f.bytes.size, st.now())
}
private val UPLOAD_TYPES = listOf("image/jpeg", "image/png", "image/webp", "application/pdf")
