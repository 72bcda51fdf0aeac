/*
 * Tests the server watchdog end to end: the operator saves a number to alert, and GatewayService
 * polls the stub. Stopping the stub for seven minutes of moved clock must send one alert SMS, none
 * more on a later failed poll, and one more once the stub answers again.
 */
package com.renvonia.gateway

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The app's own clock follows Robolectric's, which the test moves. */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.renvonia.gateway"])
class WatchdogTest : AppTest() {
    @Test
    fun textsOnceWhenTheServerStopsAnsweringAndWhenItIsBack() {
        // Gives the active network the internet and validated capabilities before anything polls.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        login()
        waitText("Conversaciones")
        assertNull(Api.claim(app, "pasarela", "Teléfono"))
        click("Servidor")
        type("Número al que avisar", "8095550000")
        click("Guardar número")
        waitText("Vigilando. Avisará a 8095550000.")
        val service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        // Waits for a first successful contact, so the outage is counted from a known time.
        await { Vigilante.estado(app).contains("Último contacto") }

        // The stub keeps its port and its state across stop and start, so the server URL the app
        // saved works again later.
        stub.stop()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(7))
        GatewayService.requestPoll()
        val (to, alert) = radio(Activity.RESULT_OK)
        assertEquals("8095550000", to)
        assertTrue(alert, alert.contains("NO RESPONDE desde hace 7 min"))
        click("Actualizar")
        waitText("AVISO ENVIADO a 8095550000")
        // Another failed poll later on sends nothing more: the next SMS is the one that says it is back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(7))
        GatewayService.requestPoll()
        // Gives this poll time to finish, so an extra alert from it would be the next SMS read
        // below and would fail the VOLVIO check.
        Thread.sleep(1500)

        stub.start()
        GatewayService.requestPoll()
        assertTrue(radio(Activity.RESULT_OK).second.contains("VOLVIO"))
        service.destroy()
    }
}
