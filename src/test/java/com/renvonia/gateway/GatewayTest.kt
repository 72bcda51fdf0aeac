/*
 * Robolectric tests of gateway mode against the stub server. They cover claiming and releasing on
 * screen, and GatewayService sending queued steps and reporting each result. Further cases are
 * losing the gateway to another phone, a received SMS reaching its thread through InboundWorker's
 * retry, and restarts by MainActivity and KeepAliveWorker. The last is push handling. Some tests
 * drive the interface, while others prepare state directly through Prefs and Api before starting
 * the service.
 */
package com.renvonia.gateway

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telephony.SmsManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class GatewayTest : AppTest() {
    private var service: ServiceController<GatewayService>? = null

    @After
    fun stopService() { service?.destroy() }

    /**
     * Takes the next entry from the shadow's queue of started services, or null when none was
     * started.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className

    /**
     * single() fails unless exactly one "gateway-keepalive" work exists.
     */
    private fun keepAlive() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gateway-keepalive").get().single().state

    /**
     * The claim made through Api directly, without the screen. A null result means it succeeded.
     */
    private fun asGateway() {
        Prefs.setBaseUrl(app, stub.url)
        Api.login(app, "ana", "clave1")
        assertNull(Api.claim(app, "pasarela", "Teléfono"))
    }

    private fun runService() = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1).also { service = it }

    /** On a phone whose SMS and notification permissions are granted, so the claim goes ahead at once. */
    private fun claimOnScreen(password: String) {
        // With all permissions granted, the claim skips the system dialog and runs at once.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
        login()
        waitText("Conversaciones")
        click("Servidor")
        type("Contraseña de la pasarela", password)
        click("Usar este teléfono como servidor")
    }

    @Test
    fun claimsThisPhoneWithTheGatewayPassword() {
        // A wrong password first: the screen reports it and the phone stays a normal client. The
        // correct one is then typed into the same form.
        claimOnScreen("otra")
        waitText("Contraseña de la pasarela incorrecta")
        assertFalse(Prefs.isGateway(app))
        type("Contraseña de la pasarela", "pasarela")
        click("Usar este teléfono como servidor")
        waitText("Dejar de ser el servidor")
        assertEquals(GatewayService::class.java.name, started())
        // The keep-alive work must still be scheduled after the claim.
        assertFalse(keepAlive().isFinished)
    }

    @Test
    fun releaseStopsTheServiceAndItsWork() {
        claimOnScreen("pasarela")
        waitText("Dejar de ser el servidor")
        click("Dejar de ser el servidor")
        waitText("Dejó de ser el servidor de mensajes")
        assertEquals(GatewayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(WorkInfo.State.CANCELLED, keepAlive())
        assertFalse(Prefs.isGateway(app))
    }

    @Test
    fun serviceSendsEachQueuedStepAndReportsIt() {
        asGateway()
        // "8095550199" belongs to no stub device, so the sequence is queued with a null device id.
        Api.sendSequence(app, null, "8095550199", "Fix + GPRS", Catalog.FIXGPRS)
        runService()
        // radio() waits for each new SMS. The second message therefore appears only after the
        // first report arrives, and it carries the second step to the same number.
        assertEquals(Catalog.FIXGPRS[0], radio(Activity.RESULT_OK).second)
        assertEquals("8095550199", radio(SmsManager.RESULT_ERROR_RADIO_OFF).first)
        await { stub.command("2")?.getString("status") == "failed" }
        // The stub's commands record each step's outcome: the first sent, the second failed with
        // the radio-off message.
        assertEquals("sent", stub.command("1")!!.getString("status"))
        assertEquals("Radio apagada", stub.command("2")!!.getString("error"))
    }

    @Test
    fun anotherPhoneTakingTheGatewayStopsTheService() {
        asGateway()
        val mine = Prefs.gwToken(app)
        // The second claim gives the server a new gateway token. Restoring the old one locally
        // leaves this phone believing it is the gateway while the server does not.
        Api.claim(app, "pasarela", "Otro teléfono")
        Prefs.setGwToken(app, mine)
        runService()
        // The service must stop itself and clear this phone's gateway flag.
        await { shadowOf(service!!.get()).isStoppedBySelf }
        assertFalse(Prefs.isGateway(app))
    }

    /** WorkManager's clock is Robolectric's, which the test moves past the retry's backoff. */
    @Test
    @Config(instrumentedPackages = ["androidx.work"])
    fun receivedSmsBecomesTheReplyInTheThread() {
        asGateway()
        Api.sendSequence(app, null, "8095550199", "Revisar estado", listOf(Catalog.CHECK))
        // The check step is marked sent directly in the stub, under its lock, without running the
        // service.
        synchronized(stub) { stub.commands[0].put("status", "sent") }
        // With the stub down, the worker's first try cannot reach the server.
        stub.stop()
        // An SMS-DELIVER PDU from 8095550199: "GPS:OK GSM:24".
        val pdu = "00040A8108595510990000622116400000000D47E854F75C828ED3A64E4603".chunked(2).map { it.toInt(16).toByte() }
        app.sendBroadcast(
            Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", arrayOf<Any>(pdu.toByteArray())).putExtra("format", "3gpp")
        )
        // The server is down: after one failed try the message waits in WorkManager for its retry.
        val inbound = { WorkManager.getInstance(app).getWorkInfosByTag(InboundWorker::class.java.name).get().singleOrNull() }
        await { inbound()?.state == WorkInfo.State.ENQUEUED && inbound()?.runAttemptCount == 1 }
        stub.start()
        // 31 s is past WorkManager's default initial backoff of 30 s, so the retry becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // The retry reached the restarted stub, which stored the SMS text as the check step's
        // response.
        await { stub.command("1")?.optString("response") == "GPS:OK GSM:24" }
        login()
        waitText("8095550199")
        click("8095550199")
        waitText("GPS:OK GSM:24")
    }

    @Test
    fun keepAliveAndMainActivityRestartOnlyAGatewayLeftRunning() {
        // Nothing is started before the test sets any state.
        assertNull(started())
        Prefs.setGwToken(app, "token")
        Prefs.setRunning(app, true)
        // A gateway token with the running flag set makes MainActivity start the service on
        // launch.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(GatewayService::class.java.name, started())
        val work = WorkManager.getInstance(app)
        // The not-running case comes first, then running. Each pass clears started services, so
        // started() sees only what this worker run started.
        for (running in listOf(false, true)) {
            Prefs.setRunning(app, running)
            shadowOf(app).clearStartedServices()
            val req = OneTimeWorkRequestBuilder<KeepAliveWorker>().build()
            work.enqueue(req)
            await { work.getWorkInfoById(req.id).get()?.state == WorkInfo.State.SUCCEEDED }
            assertEquals(if (running) GatewayService::class.java.name else null, started())
        }
    }

    @Test
    fun pushWakesTheGatewayShowsItsNoticeAndSendsNewTokens() {
        asGateway()
        val push = Robolectric.buildService(GwPushService::class.java).create().get()
        // The message carries title and body as data, which the service both shows as a
        // notification and treats as a wake-up.
        push.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Aviso"); putString("body", "Hay SMS en cola") }))
        assertEquals(GatewayService::class.java.name, started())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Hay SMS en cola", shown.extras.getString("android.text"))
        push.onNewToken("fcm-1")
        // pushTokens is read under the stub's lock, as commands are, until the new token appears.
        await { synchronized(stub) { "fcm-1" in stub.pushTokens.values } }
        assertTrue(Prefs.isGateway(app))
    }
}
