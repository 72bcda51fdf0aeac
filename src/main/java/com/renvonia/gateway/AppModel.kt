/*
 * Holds the app's Compose-observable state and a screen back stack, and routes server calls
 * through io, which runs each request on the IO dispatcher and applies its result back on Main.
 * Login, refresh, sending actions and claiming the gateway all go through io, so the busy counter
 * drives loading and an expired session clears local state. Navigation works by mutating
 * backStack, whose last element is the current screen.
 */
package com.renvonia.gateway

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Model holding a back stack of Screens + state. Navigate by mutating state.
 */
class AppModel(private val app: Context) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var loggedIn by mutableStateOf(Prefs.isLoggedIn(app)); private set
    var userName by mutableStateOf(Prefs.authName(app)); private set
    /** Jobs still running (all on Main); loading stays on until the last one ends. */
    private var busy by mutableStateOf(0)
    /**
     * The busy count lets overlapping jobs share one flag: refresh launches two jobs, so busy goes
     * from 0 to 2, and loading stays true until both have decremented it.
     */
    val loading get() = busy > 0
    var snack by mutableStateOf<String?>(null)
    var commands by mutableStateOf<List<SmsCommand>>(emptyList()); private set
    var devices by mutableStateOf<List<Device>>(emptyList()); private set
    var serverActive by mutableStateOf(Prefs.isRunning(app))

    // Navigation state: the stack and the current destination is its top
    val backStack: SnapshotStateList<Screen> = mutableStateListOf<Screen>(Screen.Conversations)

    fun current(): Screen = backStack.last()

    fun navigate(s: Screen) {
        backStack.add(s)
    }

    /**
     * Never pops the last screen; with one screen left it returns false and the stack is
     * unchanged.
     */
    fun back(): Boolean {
        return if (backStack.size > 1) {
            backStack.removeAt(backStack.lastIndex)
            true
        } else false
    }

    /** Replace the whole stack with a single screen (e.g. after logging in). */
    fun resetTo(s: Screen) {
        backStack.clear()
        backStack.add(s)
    }

    /**
     * AuthExpiredException is caught before the general case, so it logs out instead of reaching
     * onErr. onOk runs on Main once withContext returns, and busy is decremented in finally on
     * success and failure alike.
     */
    private fun <T> io(block: suspend () -> T, onOk: (T) -> Unit, onErr: (String) -> Unit = { snack = it }) {
        scope.launch {
            busy++
            try {
                val r = withContext(Dispatchers.IO) { block() }
                onOk(r)
            } catch (e: AuthExpiredException) {
                logoutLocal(); snack = "Sesión expirada, entra de nuevo"
            } catch (e: Exception) {
                onErr(e.message ?: "Error")
            } finally { busy-- }
        }
    }

    fun login(user: String, pass: String) {
        if (user.isBlank() || pass.isBlank()) { snack = "Escribe usuario y contraseña"; return }
        io({ Api.login(app, user.trim(), pass) }, { name ->
            loggedIn = true; userName = name; resetTo(Screen.Conversations); refresh()
        })
    }

    /**
     * Clears the session and lists but leaves userName as it was.
     */
    private fun logoutLocal() {
        Prefs.clearSession(app)
        loggedIn = false; commands = emptyList(); devices = emptyList()
        resetTo(Screen.Conversations)
    }

    fun logout() = logoutLocal()

    fun refresh() {
        io({ Api.listCommands(app) }, { commands = it })
        // An empty onErr hides device-list errors, though an expired session still logs out
        // through io.
        io({ Api.listDevices(app) }, { devices = it }, { /* non-fatal */ })
    }

    /** Send an action's steps to a number. */
    fun sendAction(number: String, deviceId: String?, label: String, steps: List<String>) {
        if (number.isBlank()) { snack = "Falta el número"; return }
        io({ Api.sendSequence(app, deviceId, number.trim(), label, steps) }, {
            snack = "\"$label\" enviado"; refresh()
        })
    }

    /** Claim this phone as the gateway → start the listening service and
     *  register it for push. */
    fun claimServer(pass: String, name: String, onDone: (Boolean) -> Unit) {
        // A null result from Api.claim means success, and any other value is shown as the error. A
        // thrown exception also reports false to onDone.
        io({ Api.claim(app, pass, name) }, { err ->
            if (err == null) {
                serverActive = true; GatewayService.start(app); Push.registerCurrent(app)
                snack = "Este teléfono es el servidor de mensajes"; onDone(true)
            } else { snack = err; onDone(false) }
        }, { snack = it; onDone(false) })
    }

    fun releaseServer() {
        // Runs outside io, so busy is not raised and loading stays off. The service is stopped and
        // gateway prefs are cleared only after Api.release returns.
        scope.launch {
            withContext(Dispatchers.IO) { Api.release(app) }
            GatewayService.stop(app); Prefs.clearGateway(app)
            serverActive = false; snack = "Dejó de ser el servidor de mensajes"
        }
    }
}
