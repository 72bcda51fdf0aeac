/*
 * STAND-IN for the GPS-tracker platform's server, which can't be had here. A small HTTP server on a
 * loopback port, written from the calls that Api.kt and Vigilante.kt make: users with roles and
 * sessions, devices, sequences stored as commands, the SMS gateway (claim by password, one active
 * phone, pending, results, inbound replies, push tokens) and /api/health. Its state is real and in
 * memory; its caller gives the users, the devices and the gateway password.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class StubServer(
    private val users: List<User>,
    private val devices: List<Device> = emptyList(),
    private val gatewayPassword: String = "",
) {
    data class User(val name: String, val password: String, val role: String)
    data class Device(val id: String, val name: String, val imei: String?, val sim: String?, val cloneOf: String? = null)

    private var http: HttpServer? = null
    private var port = 0
    private val sessions = HashMap<String, User>()
    private var nextId = 1
    /** Every command, oldest first. */
    val commands = ArrayList<JSONObject>()
    /** Gateway token -> the phone's name; only [active] may work. */
    private val phones = HashMap<String, String>()
    private var active: String? = null
    /** Gateway token -> its FCM token. */
    val pushTokens = HashMap<String, String>()

    val url get() = "http://127.0.0.1:$port"

    /** Starts on a free loopback port; after [stop] it starts again on the same port, state kept. */
    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> answer(ex) }
        s.start()
        port = s.address.port
        http = s
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    @Synchronized fun command(id: String): JSONObject? = commands.firstOrNull { it.getString("id") == id }

    private fun answer(ex: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            err(400, e.message ?: "Petición inválida")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun err(code: Int, text: String): Pair<Int, Any> = code to JSONObject().put("error", text)
    private val ok: Pair<Int, Any> get() = 200 to JSONObject().put("ok", true)

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET"
        val text = ex.requestBody.readBytes().decodeToString()
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        when {
            path == "/api/health" -> return ok
            path == "/api/auth/login" && !get -> return login(b)
            path.startsWith("/api/sms-gateway/") -> return gateway(ex, path.removePrefix("/api/sms-gateway/"), get, b)
        }
        sessions[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()] ?: return err(401, "Sesión no válida")
        return when {
            get && path == "/api/sms-commands" -> {
                val limit = Regex("limit=(\\d+)").find(ex.requestURI.query.orEmpty())?.groupValues?.get(1)?.toInt() ?: 100
                200 to JSONArray(commands.reversed().take(limit))
            }
            get && path == "/api/devices" -> 200 to JSONArray(devices.map {
                JSONObject().put("id", it.id).put("name", it.name).put("imei", it.imei ?: JSONObject.NULL)
                    .put("sim", it.sim ?: JSONObject.NULL).put("clone_of", it.cloneOf ?: JSONObject.NULL)
            })
            !get && path == "/api/sms-commands/sequence" -> sequence(b)
            else -> err(404, "No encontrado")
        }
    }

    private fun login(b: JSONObject): Pair<Int, Any> {
        val u = users.firstOrNull { it.name == b.optString("username") && it.password == b.optString("password") }
            ?: return err(401, "Usuario o contraseña incorrectos")
        val token = UUID.randomUUID().toString()
        sessions[token] = u
        return 200 to JSONObject().put("token", token).put("user", JSONObject().put("name", u.name).put("role", u.role))
    }

    /** One command a step, all "pending" under one sequence_id, for the gateway to send in order. */
    private fun sequence(b: JSONObject): Pair<Int, Any> {
        val to = b.optString("to_number")
        val steps = b.optJSONArray("steps")
        if (to.isBlank() || steps == null || steps.length() == 0) return err(400, "Faltan to_number o steps")
        val dev = devices.firstOrNull { it.id == b.optString("device_id") }
        val seq = UUID.randomUUID().toString()
        val at = now()
        for (i in 0 until steps.length()) {
            commands.add(
                JSONObject().put("id", "${nextId++}").put("to_number", to).put("command", steps.getString(i))
                    .put("label", b.opt("label")).put("status", "pending").put("sequence_id", seq).put("step_index", i)
                    .put("device_id", dev?.id).put("device_name", dev?.name).put("created_at", at)
            )
        }
        return 201 to JSONObject().put("sequence_id", seq)
    }

    private fun gateway(ex: HttpExchange, sub: String, get: Boolean, b: JSONObject): Pair<Int, Any> {
        if (sub == "claim" && !get) {
            if (b.optString("password") != gatewayPassword) return err(401, "Contraseña de la pasarela incorrecta")
            // A new claim takes the gateway from the phone that held it.
            val token = UUID.randomUUID().toString()
            phones[token] = b.optString("name")
            active = token
            return 200 to JSONObject().put("token", token)
        }
        val token = ex.requestHeaders.getFirst("X-Gateway-Token")
        if (token == null || token !in phones) return err(401, "Pasarela desconocida")
        if (token != active) return err(409, "Otro teléfono es el servidor de mensajes")
        val result = Regex("(\\w+)/result").matchEntire(sub)
        return when {
            get && sub == "pending" ->
                200 to JSONArray(commands.filter { it.getString("status") == "pending" }.onEach { it.put("status", "sending") })
            get -> err(404, "No encontrado")
            sub == "release" -> { active = null; ok }
            sub == "register-token" -> { pushTokens[token] = b.getString("token"); ok }
            sub == "inbound" -> {
                val c = commands.lastOrNull { it.getString("to_number") == b.getString("from") && it.getString("status") == "sent" }
                c?.put("response", b.getString("text"))?.put("responded_at", now())
                ok
            }
            result != null -> {
                val c = command(result.groupValues[1]) ?: return err(404, "No existe")
                if (b.optBoolean("ok")) c.put("status", "sent").put("sent_at", now())
                else c.put("status", "failed").put("error", b.optString("error"))
                ok
            }
            else -> err(404, "No encontrado")
        }
    }
}
