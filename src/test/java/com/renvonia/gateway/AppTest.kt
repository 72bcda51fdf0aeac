/*
 * Base class for Robolectric tests of the running app. Each test instance gets its own StubServer
 * with two users and two devices, and a rule chain. The outer rule resets the androidx.startup and
 * WorkManager singletons and points SmsManager at subscription 1. Only then does the compose rule
 * launch MainActivity, so the activity meets a freshly initialized WorkManager. Helpers type,
 * click, wait for text or conditions, and act as the phone's radio by answering each SMS the app
 * sends.
 */
package com.renvonia.gateway

import android.app.Application
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

/**
 * The app as Android joins it: androidx.startup's provider (WorkManager), then MainActivity, against
 * the stub server on loopback. Helpers drive the screen as a person would.
 */
abstract class AppTest {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started as the test instance is built, and JUnit builds one instance per test, so each test
     * gets a new server.
     */
    val stub = StubServer(
        listOf(StubServer.User("ana", "clave1", "operator"), StubServer.User("vera", "clave2", "viewer")),
        listOf(
            StubServer.Device("d1", "Camión 12", "860000000000012", "8095550112"),
            StubServer.Device("d2", "Camión 12 B", null, "8095550113", cloneOf = "d1")
        ),
        gatewayPassword = "pasarela"
    ).start()
    /**
     * Wrapped by the outer rule below, so MainActivity starts only after the reset.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Each test is a new process to Android: androidx.startup and WorkManager start again.
                ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
                ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
                ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
                Robolectric.setupContentProvider(InitializationProvider::class.java)
                // Robolectric has no SMS service to name the default SIM: this phone has one, subscription 1.
                ReflectionHelpers.setField(app.getSystemService(SmsManager::class.java), "mSubId", 1)
                // The stub is stopped even when the test fails.
                try { base.evaluate() } finally { stub.stop() }
            }
        }
    }).around(compose)

    /**
     * Matches a substring and fails the test after 10 s without a match.
     */
    fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits up to about 10 s for work on other threads, running what they post to the main looper
     * meanwhile. It counts its steps, as the app's clock may be Robolectric's.
     */
    fun await(done: () -> Boolean) {
        // 500 rounds of 20 ms come to about 10 s. A last check after the loop turns a timeout into
        // a failure.
        repeat(500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(done()) { "Timed out" }
    }

    /**
     * The phone's radio: waits for the next SMS, one part or several, that SmsManager's shadow records,
     * returns the sent status of each part with [code], and gives its number and text.
     */
    fun radio(code: Int): Pair<String, String> {
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        await { sms.lastSentTextMessageParams != null || sms.lastSentMultipartTextMessageParams != null }
        val one = sms.lastSentTextMessageParams
        val parts = sms.lastSentMultipartTextMessageParams
        // Both records are cleared before the reports go out, so the next radio() call waits for a
        // message sent after this one.
        sms.clearLastSentTextMessageParams()
        sms.clearLastSentMultipartTextMessageParams()
        (one?.let { listOf(it.sentIntent) } ?: parts.sentIntents).forEach { it.send(code) }
        return if (one != null) one.destinationAddress to one.text else parts.destinationAddress to parts.parts.joinToString("")
    }

    /** Clicks through the semantics action, so an item scrolled out of a dialog's view works too. */
    fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Finds the editable field whose semantics text includes the label, then replaces its whole
     * content.
     */
    fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * The defaults are the stub's first user, so tests can log in with no arguments.
     */
    fun login(user: String = "ana", pass: String = "clave1") {
        type("Servidor", stub.url)
        type("Usuario", user)
        type("Contraseña", pass)
        click("Entrar")
    }
}
