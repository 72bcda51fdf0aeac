package com.renvonia.gateway

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * VIGILANTE del servidor.
 *
 * Lleva la cuenta del último contacto bueno con el servidor. Si pasan ~6 minutos
 * sin contacto, el teléfono tiene internet y /api/health tampoco contesta, avisa
 * por SMS al número de vigilancia configurado. Cuando el servidor vuelve a
 * contestar, manda un SMS de "volvió" y resetea.
 */
object Vigilante {

    // ~6 min sin contacto con el servidor (teniendo internet) = alerta.
    private const val UMBRAL_MS = 6 * 60_000L

    /**
     * execute() blocks the calling thread, so these 10 s timeouts cap how long contactoMalo can
     * stall when the health check hangs.
     */
    private val cliente = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    @Volatile private var ultimoOk: Long = 0L   // 0 = sin chequeo previo (primer arranque: no alarmar)
    @Volatile private var avisado: Boolean = false

    /** Registra un contacto bueno con el servidor; si ya se había avisado la caída, avisa que volvió. */
    fun contactoBueno(ctx: Context) {
        // Read before resetting, so the "back" SMS goes out only once per outage.
        val estabaCaido = avisado
        ultimoOk = System.currentTimeMillis()
        avisado = false
        if (estabaCaido) {
            avisar(ctx, "Lion GPS: el servidor VOLVIO. Responde otra vez desde las ${hora()}.")
        }
    }

    /**
     * Registra una falla de contacto con el servidor. Avisa solo una vez, cuando
     * se pasó la ventana de ~6 min, el teléfono tiene internet y el health-check
     * tampoco contesta.
     */
    fun contactoMalo(ctx: Context) {
        val ahora = System.currentTimeMillis()
        if (ultimoOk == 0L) {
            // The first failure after start only opens the window, so an alert needs at least 6
            // min (360000 ms) of later failures.
            ultimoOk = ahora   // primer arranque: armar la ventana, no alarmar todavía
            return
        }
        // Only one down alert per outage; contactoBueno clears it.
        if (avisado) return
        if (ahora - ultimoOk < UMBRAL_MS) return
        if (!hayInternet(ctx)) return   // sin internet del teléfono no es señal útil sobre el servidor
        // A healthy /api/health counts as good contact and restarts the window.
        if (servidorContesta(ctx)) {
            contactoBueno(ctx)
            return
        }
        // Integer minutes, e.g. 450000 ms gives 7.
        val minutos = (ahora - ultimoOk) / 60_000
        // Set before sending, so a failed SMS is not retried on the next failure.
        avisado = true
        avisar(ctx, "Lion GPS: el SERVIDOR NO RESPONDE desde hace $minutos min (ultima vez a las ${hora(ultimoOk)}). " +
            "Los GPS no estan guardando posiciones.")
    }

    private fun avisar(ctx: Context, texto: String) {
        val num = Prefs.numeroVigilancia(ctx)
        if (num.isBlank()) return   // sin número configurado: no hay a quién avisar
        Sms.send(ctx, num, texto)
    }

    private fun hayInternet(ctx: Context): Boolean {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val red = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(red) ?: return false
            // VALIDATED also requires confirmed reachability, so a network that is up but not
            // working does not trigger an alert.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) { false }
    }

    private fun servidorContesta(ctx: Context): Boolean {
        return try {
            val req = Request.Builder()
                .url(Prefs.baseUrl(ctx) + "/api/health")
                .get()
                .build()
            // use closes the response so the connection is released.
            cliente.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) { false }
    }

    private fun hora(ms: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("h:mm a", Locale("es", "DO")).format(Date(ms))

    /** Estado de la vigilancia en texto plano. */
    fun estado(ctx: Context): String {
        val numero = Prefs.numeroVigilancia(ctx)
        if (numero.isBlank()) return "Sin vigilancia: falta el número al que avisar."
        if (ultimoOk == 0L) return "Vigilando. Avisará a $numero."
        val hace = (System.currentTimeMillis() - ultimoOk) / 1000
        return if (avisado) "AVISO ENVIADO a $numero: el servidor no responde."
        else "Vigilando. Último contacto con el servidor hace ${hace}s."
    }
}
