/*
 * Stores the server address, login session, gateway token, a generated phone id, the watched
 * number and the on/off flag in one private SharedPreferences file. Each getter reads the file
 * afresh, and each setter writes with apply(), which returns before the disk write finishes. A
 * non-blank gateway token is what makes isGateway true. clearGateway also turns the running flag
 * off, so the checks in KeepAliveWorker and MainActivity that need both stop restarting the
 * service.
 */
package com.renvonia.gateway

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Persistencia mínima: servidor + sesión + artefacto de gateway + estado del servicio. */
object Prefs {
    private const val FILE = "gateway_prefs"
    private const val KEY_BASE = "base_url"
    private const val KEY_AUTH = "auth_token"
    private const val KEY_USER = "auth_user"
    private const val KEY_NAME = "auth_name"
    private const val KEY_GW = "gw_token"
    private const val KEY_ID = "gateway_id"
    private const val KEY_VIGILA = "numero_vigilancia"
    private const val KEY_RUNNING = "running"
    private const val DEFAULT_BASE = "https://tracker.example"

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ── Servidor
    fun baseUrl(ctx: Context): String =
        (p(ctx).getString(KEY_BASE, DEFAULT_BASE) ?: DEFAULT_BASE).trim().trimEnd('/')

    fun setBaseUrl(ctx: Context, base: String) {
        p(ctx).edit().putString(KEY_BASE, base.trim()).apply()
    }

    // ── Sesión (login usuario/clave)
    fun authToken(ctx: Context): String = p(ctx).getString(KEY_AUTH, "") ?: ""
    fun authUser(ctx: Context): String = p(ctx).getString(KEY_USER, "") ?: ""
    fun authName(ctx: Context): String = p(ctx).getString(KEY_NAME, "") ?: ""
    fun isLoggedIn(ctx: Context): Boolean = authToken(ctx).isNotBlank()

    /**
     * The three session values are committed in one edit, so readers see either the old session or
     * the new one.
     */
    fun setSession(ctx: Context, token: String, user: String, name: String) {
        p(ctx).edit()
            .putString(KEY_AUTH, token)
            .putString(KEY_USER, user)
            .putString(KEY_NAME, name)
            .apply()
    }

    /**
     * Removes only the login keys; the gateway token, phone id, watched number and running flag
     * stay after logout.
     */
    fun clearSession(ctx: Context) {
        p(ctx).edit().remove(KEY_AUTH).remove(KEY_USER).remove(KEY_NAME).apply()
    }

    // ── Artefacto gateway
    fun gwToken(ctx: Context): String = p(ctx).getString(KEY_GW, "")?.trim() ?: ""
    fun setGwToken(ctx: Context, token: String) {
        p(ctx).edit().putString(KEY_GW, token.trim()).apply()
    }
    fun isGateway(ctx: Context): Boolean = gwToken(ctx).isNotBlank()
    fun clearGateway(ctx: Context) {
        p(ctx).edit().remove(KEY_GW).putBoolean(KEY_RUNNING, false).apply()
    }

    /** Identificación estable de este teléfono (se genera una vez). */
    fun gatewayId(ctx: Context): String {
        val existing = p(ctx).getString(KEY_ID, null)
        if (existing != null) return existing
        val gen = UUID.randomUUID().toString()
        p(ctx).edit().putString(KEY_ID, gen).apply()
        return gen
    }

    /**
     * Número SIM a VIGILAR. Se guarda escribiéndolo/pegándolo en el campo de
     * estado. Vacío = sin número aún.
     */
    fun numeroVigilancia(ctx: Context): String =
        (p(ctx).getString(KEY_VIGILA, "") ?: "").trim()
    fun setNumeroVigilancia(ctx: Context, numero: String) {
        p(ctx).edit().putString(KEY_VIGILA, numero.trim()).apply()
    }

    // ── Estado ENCENDIDO/APAGADO del servicio (persistido).
    fun setRunning(ctx: Context, running: Boolean) {
        p(ctx).edit().putBoolean(KEY_RUNNING, running).apply()
    }
    /**
     * Defaults to false, so the service is not restarted until setRunning(true) has been stored.
     */
    fun isRunning(ctx: Context): Boolean = p(ctx).getBoolean(KEY_RUNNING, false)
}
