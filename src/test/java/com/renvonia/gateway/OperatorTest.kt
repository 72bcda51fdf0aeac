/*
 * Runs the logged-in operator screens against the stub server: the conversation list, a thread,
 * new messages to a typed number or to a device, back navigation, an expired session and logout.
 * Each test logs in first, queues commands through Api.sendSequence or through the screens, and
 * presses Actualizar to reload. It then checks both the text shown and the commands the stub
 * stored.
 */
package com.renvonia.gateway

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OperatorTest : AppTest() {
    private val sim = "8095550112"

    private fun loggedIn() {
        login()
        waitText("Conversaciones")
    }

    /**
     * Command strings the stub stored, oldest first, read under the stub's own lock, which its
     * server also holds while it answers a request.
     */
    private fun commands() = synchronized(stub) { stub.commands.map { it.getString("command") } }

    @Test
    fun listsOneConversationPerNumber() {
        loggedIn()
        // One sequence goes to a known device and one to a bare number. The list is expected to
        // show the device's name for the first and the number for the second, each with 0/1
        // progress, since no phone has sent anything yet.
        Api.sendSequence(app, "d1", sim, "Revisar estado", listOf(Catalog.CHECK))
        Api.sendSequence(app, null, "8095550199", "Reiniciar", listOf(Catalog.RESET))
        click("Actualizar")
        waitText("Reiniciar · Enviando 0/1 ⏳")
        compose.onNodeWithText("8095550199").assertExists()
        compose.onNodeWithText("Camión 12").assertExists()
        compose.onNodeWithText("Revisar estado · Enviando 0/1 ⏳").assertExists()
    }

    @Test
    fun threadShowsEachScenario() {
        loggedIn()
        Api.sendSequence(app, "d1", sim, "Apagar motor", listOf(Catalog.STOP))
        Api.sendSequence(app, "d1", sim, "Revisar estado", listOf(Catalog.CHECK))
        // Marks both commands as sent with a reply, as the gateway's result call and an inbound
        // SMS would, under the lock the stub's server thread also takes.
        synchronized(stub) {
            stub.commands[0].put("status", "sent").put("response", "Stop engine Succeed")
            stub.commands[1].put("status", "sent").put("response", "GPS:OK GSM:24")
        }
        click("Actualizar")
        waitText("Camión 12")
        click("Camión 12")
        waitText("✅ Motor apagado")
        compose.onNodeWithText("Aplicado ✅").assertExists()
        compose.onNodeWithText("GPS:OK GSM:24").assertExists()
    }

    @Test
    fun sendsAStatusCheckToATypedNumber() {
        loggedIn()
        click("Nuevo mensaje")
        type("Número", "8095550199")
        click("Enviar acción")
        click("Revisar estado")
        waitText("\"Revisar estado\" enviado")
        assertEquals(listOf(Catalog.CHECK), commands())
        assertEquals("8095550199", stub.commands[0].getString("to_number"))
        waitText("Enviando 0/1 ⏳")
    }

    @Test
    fun activatesADeviceOnAPlatform() {
        loggedIn()
        click("Nuevo mensaje")
        waitText("Camión 12")
        // A clone shares its device's sim and is no target of its own.
        compose.onNodeWithText("Camión 12 B").assertDoesNotExist()
        click("Camión 12")
        click("Enviar acción")
        click("Activar GPS")
        click("Navixy EU")
        waitText("\"Activar GPS: Navixy EU\" enviado")
        // A platform activation queues every step Catalog.activation gives for that platform, in
        // order, each tied to the chosen device's id.
        assertEquals(Catalog.activation(Catalog.PLATFORMS[2]), commands())
        assertEquals("d1", stub.commands[0].getString("device_id"))
    }

    @Test
    fun refusesABlankNumber() {
        loggedIn()
        click("Nuevo mensaje")
        click("Enviar acción")
        click("Reiniciar")
        waitText("Falta el número")
        assertTrue(commands().isEmpty())
    }

    @Test
    fun backPopsToTheListThenLeaves() {
        loggedIn()
        click("Servidor")
        waitText("Servidor de mensajes")
        // The first back leaves the server screen for the list without finishing the activity;
        // only a back from the list finishes it.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("Nuevo mensaje")
        assertFalse(compose.activity.isFinishing)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun anExpiredSessionReturnsToLogin() {
        loggedIn()
        // Once the list holds what was queued, no earlier refresh is still on its way.
        Api.sendSequence(app, null, "8095550199", "Reiniciar", listOf(Catalog.RESET))
        click("Actualizar")
        waitText("Reiniciar · Enviando 0/1 ⏳")
        // Stores a session the stub never issued, so the next refresh gets the stub's 401 and the
        // app must drop back to the login screen.
        Prefs.setSession(app, "caducada", "ana", "ana")
        click("Actualizar")
        waitText("Sesión expirada, entra de nuevo")
        compose.onNodeWithText("Entrar").assertExists()
    }

    @Test
    fun logsOut() {
        loggedIn()
        click("Salir")
        waitText("Entrar")
        assertFalse(Prefs.isLoggedIn(app))
    }
}
