package com.cytetia.uaa

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.cytetia.uaa.start.Host
import com.cytetia.uaa.stubs.StandInGateway
import com.cytetia.uaa.stubs.FakeAndroidKeyStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * For the tests: registers the stand-in keystore, clears the app's process-wide singletons between
 * tests (each test is a new process), and idles the main looper, with the host running the services
 * the app starts, until a condition holds.
 */
object AppHarness {
    val app: Application get() = Host.app

    fun fresh() {
        FakeAndroidKeyStore.install()
        newProcess()
    }

    /** What a new process starts with; the app's files and preferences stay. */
    fun newProcess() {
        Host.reset()
        Link.client?.stop(); Link.client = null
        for (c in listOf(Prefs::class.java, SecretStore::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // store first, so that reset() leaves the saved transcript alone
        val worker = Hub::class.java.getDeclaredField("saveWorker").apply { isAccessible = true }
        (worker.get(null) as Thread?)?.interrupt()
        for ((name, value) in listOf("store" to null, "saveWorker" to null, "watchdogStarted" to false, "newSessionAckPending" to false)) {
            Hub::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        Hub.reset()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        Hub.link.value = LinkInfo(); Hub.diag.value = Diag()
        AppForeground.onPause()
    }

    /** The bottom-bar tab with [label] (the screens' titles carry the same words). */
    fun ComposeTestRule.tab(label: String) =
        onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Types the gateway's URL and [token] into the 设置 tab of a launched MainActivity and pairs. */
    fun pairThroughUi(compose: ComposeTestRule, url: String, token: String) {
        compose.tab("设置").performClick()
        compose.onNodeWithText("网关地址").performTextInput(url)
        compose.onNodeWithText("配对码").performTextInput(token)
        compose.onNodeWithText("开始配对").performClick()
    }

    /** Waits until the link is online and end-to-end encrypted. */
    fun awaitEncrypted(what: String = "encrypted link", stepMs: Long = 0) =
        await(what, stepMs = stepMs) { Hub.link.value.online && Hub.link.value.encrypted }

    /** Idles the main looper (advancing its clock by [stepMs]) until [cond] holds, or fails. */
    fun await(what: String, timeoutMs: Long = 10_000, stepMs: Long = 0, cond: () -> Boolean) {
        // counted in real sleeps: the app's clock stands still under the paused looper
        repeat((timeoutMs / 10).toInt()) {
            Host.runServices()
            val looper = shadowOf(Looper.getMainLooper())
            if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
            if (cond()) return
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what; link=${Hub.link.value}; chat=${Hub.chat.value}; diag=${Hub.diag.value}", cond())
    }
}

/** Each test: a fresh app process with the stand-in gateway running; afterwards the activity, the service and the gateway stop. */
class AppSession : ExternalResource() {
    lateinit var gateway: StandInGateway
    lateinit var scenario: ActivityScenario<MainActivity>

    override fun before() {
        AppHarness.fresh()
        gateway = StandInGateway.start()
    }

    /** Starts MainActivity, from the launcher or with [intent] (a notification's). */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it }

    override fun after() {
        if (::scenario.isInitialized) scenario.close()
        MobileService.stop(AppHarness.app)
        AppHarness.await("service stopped") { Link.client == null }
        gateway.shutdown()
    }
}
