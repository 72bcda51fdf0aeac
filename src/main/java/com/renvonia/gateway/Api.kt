/*
 * Wraps the app's HTTP calls to one server, whose base address comes from Prefs, over a single
 * OkHttpClient with 15 s connect and 25 s read and write timeouts. There are two families of
 * calls. User calls carry a Bearer JWT that login stores, and gateway calls carry an
 * X-Gateway-Token header that claim stores, so each family depends on its sign-in call succeeding
 * first. Every call blocks on execute(), so it must run off the Android main thread. User calls
 * report an expired session as AuthExpiredException, and the gateway calls that must reach the
 * server report loss of the gateway role as GatewayInactiveException.
 */
package com.renvonia.gateway

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Cliente de red: endpoints de usuario (JWT) y de gateway (token). */
object Api {
    /**
     * Media type for every JSON request body, including the empty body sent by release.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Shared by all calls, so connections are pooled across them.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Plain concatenation with no slash handling: every path begins with "/", so a base address
     * ending in "/" produces a doubled slash.
     */
    private fun url(ctx: Context, path: String) = Prefs.baseUrl(ctx) + path

    // ═══════════ Usuario (JWT) ═══════════

    /** Devuelve el nombre a mostrar. Guarda la sesión si procede del rol correcto. */
    fun login(ctx: Context, user: String, pass: String): String {
        // Credentials travel in the JSON body, and the request has no token because none exists
        // yet.
        val body = JSONObject().put("username", user).put("password", pass)
        val req = Request.Builder().url(url(ctx, "/api/auth/login"))
            .post(body.toString().toRequestBody(JSON)).build()
        // use closes the response on every exit, including the throws and the return inside the
        // block.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // The server's own error text is preferred; errorFrom falls back to "Error <code>".
            if (!resp.isSuccessful) throw Exception(errorFrom(text, resp.code))
            val o = JSONObject(text)
            val token = o.optString("token")
            val u = o.optJSONObject("user")
            // A missing user object gives role "", which fails the access check below.
            val role = u?.optString("role") ?: ""
            // The display name falls back to the typed username when user.name is absent or blank.
            val name = u?.optString("name").takeUnless { it.isNullOrBlank() } ?: user
            // Both checks run before setSession, so a rejected login leaves any stored session
            // untouched.
            if (token.isBlank()) throw Exception("Respuesta inválida del servidor")
            if (role != "admin" && role != "operator")
                throw Exception("Este usuario no tiene acceso a comandos (se requiere admin u operador)")
            Prefs.setSession(ctx, token, user, name)
            return name
        }
    }

    /**
     * Returns an unbuilt builder so each caller chooses GET or POST; the token is read from Prefs
     * on every call, so a new login takes effect at once.
     */
    private fun authed(ctx: Context, path: String) = Request.Builder()
        .url(url(ctx, path))
        .header("Authorization", "Bearer " + Prefs.authToken(ctx))

    /** Lista de comandos/secuencias. */
    fun listCommands(ctx: Context): List<SmsCommand> {
        val req = authed(ctx, "/api/sms-commands?limit=500").get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw AuthExpiredException()
            // The 401 check comes first so an expired session surfaces as AuthExpiredException
            // instead of a generic error.
            if (!resp.isSuccessful) throw Exception("Error ${resp.code}")
            // A null body parses as an empty list, and a body that is not an array throws
            // JSONException.
            val arr = JSONArray(resp.body?.string() ?: "[]")
            val out = ArrayList<SmsCommand>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Maps both an absent key and JSON null to Kotlin null, where optString alone
                // would return a string.
                fun s(k: String) = if (o.has(k) && !o.isNull(k)) o.optString(k) else null
                out.add(
                    SmsCommand(
                        id = o.optString("id"), toNumber = o.optString("to_number"),
                        command = o.optString("command"), label = s("label"),
                        status = o.optString("status"), error = s("error"),
                        response = s("response"), sequenceId = s("sequence_id"),
                        stepIndex = o.optInt("step_index", 0),
                        deviceName = s("device_name"), createdAt = s("created_at"),
                        sentAt = s("sent_at"), respondedAt = s("responded_at")
                    )
                )
            }
            // Entries keep the server's order, and step_index defaults to 0 when it is missing.
            return out
        }
    }

    /** Dispositivos físicos (sin clones). */
    fun listDevices(ctx: Context): List<Device> {
        val req = authed(ctx, "/api/devices").get().build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw AuthExpiredException()
            if (!resp.isSuccessful) throw Exception("Error ${resp.code}")
            val arr = JSONArray(resp.body?.string() ?: "[]")
            val out = ArrayList<Device>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // isNull is true for a missing key and for JSON null, so only rows with a non-null
                // clone_of are skipped.
                if (!o.isNull("clone_of")) continue
                fun s(k: String) = if (o.has(k) && !o.isNull(k)) o.optString(k) else null
                // id and name become "" when absent, while imei and sim become null.
                out.add(Device(o.optString("id"), o.optString("name"), s("imei"), s("sim")))
            }
            return out
        }
    }

    /** Envía una secuencia de comandos al dispositivo. */
    fun sendSequence(ctx: Context, deviceId: String?, toNumber: String, label: String, steps: List<String>) {
        // JSONArray(steps) keeps the list order, so the steps reach the server in the order given.
        val body = JSONObject().put("to_number", toNumber).put("label", label)
            .put("steps", JSONArray(steps))
        // When deviceId is null, device_id is left out entirely rather than sent as JSON null.
        deviceId?.let { body.put("device_id", it) }
        val req = authed(ctx, "/api/sms-commands/sequence")
            .post(body.toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw AuthExpiredException()
            // The body is read only on failure, because success returns nothing.
            if (!resp.isSuccessful) {
                val text = resp.body?.string() ?: ""
                throw Exception(errorFrom(text, resp.code))
            }
        }
    }

    // ═══════════ Gateway (token) ═══════════

    private fun gw(ctx: Context, path: String) = Request.Builder()
        .url(url(ctx, path)).header("X-Gateway-Token", Prefs.gwToken(ctx))

    /** 401/409: this phone is no longer the gateway. Any other HTTP error is a failed contact. */
    private fun checkGateway(resp: Response) {
        // Checked before the general success test, so these codes raise GatewayInactiveException
        // and not IOException, and callers can tell a lost role from a failed contact.
        if (resp.code == 401 || resp.code == 409) throw GatewayInactiveException("Ya no es el servidor de mensajes")
        if (!resp.isSuccessful) throw IOException("Error ${resp.code}")
    }

    /** Toma la puerta de enlace de mensajes. Devuelve null si OK, o el texto de error. */
    fun claim(ctx: Context, password: String, name: String): String? {
        val body = JSONObject().put("password", password)
            .put("id", Prefs.gatewayId(ctx)).put("name", name)
        // Unsigned, because no gateway token exists before a claim.
        val req = Request.Builder().url(url(ctx, "/api/sms-gateway/claim"))
            .post(body.toString().toRequestBody(JSON)).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // HTTP errors come back as text, but network failures from execute still throw.
            if (!resp.isSuccessful) return errorFrom(text, resp.code)
            // A success body that is not JSON counts as a missing token.
            val token = try { JSONObject(text).optString("token") } catch (_: Exception) { "" }
            if (token.isBlank()) return "Respuesta inválida del servidor"
            // gw attaches this token to every later gateway call.
            Prefs.setGwToken(ctx, token)
            return null
        }
    }

    /**
     * Best effort: every exception is swallowed and the response is ignored, so the caller gets no
     * signal.
     */
    fun release(ctx: Context) {
        try {
            client.newCall(gw(ctx, "/api/sms-gateway/release").post("".toRequestBody(JSON)).build())
                .execute().use { }
        } catch (_: Exception) { }
    }

    /** SMS queued for this phone. Throws if the gateway is no longer active. */
    @Throws(GatewayInactiveException::class, IOException::class, JSONException::class)
    fun pending(ctx: Context): JSONArray {
        val req = gw(ctx, "/api/sms-gateway/pending").get().build()
        client.newCall(req).execute().use { resp ->
            checkGateway(resp)
            // A null body yields an empty array.
            return JSONArray(resp.body?.string() ?: "[]")
        }
    }

    /** Reporta el resultado del envío. */
    @Throws(JSONException::class)
    fun result(ctx: Context, id: String, ok: Boolean, error: String?) {
        // error is added only when it is non-null; the body is built outside the try, so a
        // JSONException from put is the only failure that reaches the caller.
        val body = JSONObject().put("ok", ok).apply { if (error != null) put("error", error) }
        try {
            val req = gw(ctx, "/api/sms-gateway/$id/result")
                .post(body.toString().toRequestBody(JSON)).build()
            // The status is not checked, so a rejected report and an accepted one look the same to
            // the caller.
            client.newCall(req).execute().use { }
        } catch (_: Exception) { }
    }

    /**
     * Reenvía un SMS recibido al servidor. Throws if it didn't get there, so the caller can retry;
     * GatewayInactiveException means retrying is pointless.
     */
    @Throws(GatewayInactiveException::class, IOException::class, JSONException::class)
    fun inbound(ctx: Context, from: String, text: String) {
        val body = JSONObject().put("from", from).put("text", text)
        val req = gw(ctx, "/api/sms-gateway/inbound")
            .post(body.toString().toRequestBody(JSON)).build()
        // Unlike result, the status is checked, so an HTTP error raises IOException and the caller
        // can retry.
        client.newCall(req).execute().use { checkGateway(it) }
    }

    /**
     * Follows the same pattern as result: the body is built outside the try and send failures are
     * ignored, so a token that fails to register is not retried here.
     */
    @Throws(JSONException::class)
    fun registerFcmToken(ctx: Context, token: String) {
        val body = JSONObject().put("token", token)
        try {
            val req = gw(ctx, "/api/sms-gateway/register-token")
                .post(body.toString().toRequestBody(JSON)).build()
            client.newCall(req).execute().use { }
        } catch (_: Exception) { }
    }

    // ── Util ──
    private fun errorFrom(body: String, code: Int): String =
        try { JSONObject(body).optString("error").ifBlank { "Error $code" } } catch (_: Exception) { "Error $code" }
}
