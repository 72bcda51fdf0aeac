/*
 * Drives the login screen against the stub server: a typed login must reach the conversation list
 * and keep the server URL and the session in Prefs, while blank fields, a wrong password and a
 * user of another role each show their own message.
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
class LoginTest : AppTest() {
    @Test
    fun logsInToTheServerTyped() {
        login()
        waitText("Conversaciones")
        compose.onNodeWithText("ana").assertExists()
        assertEquals(stub.url, Prefs.baseUrl(app))
        assertTrue(Prefs.isLoggedIn(app))
    }

    @Test
    fun refusesBlankFieldsWrongPasswordAndOtherRoles() {
        click("Entrar")
        waitText("Escribe usuario y contraseña")
        login(pass = "otra")
        waitText("Usuario o contraseña incorrectos")
        login("vera", "clave2")
        waitText("se requiere admin u operador")
        assertFalse(Prefs.isLoggedIn(app))
    }
}
