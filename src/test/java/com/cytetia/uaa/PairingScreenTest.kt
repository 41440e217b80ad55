/*
 * Drives the 设置 tab from MainActivity against the gateway from AppSession. Most tests pair through
 * the form, wait for the encrypted link and then open 设置. Each action is then checked both on
 * screen and in Prefs, Hub or the notification manager. The form's refusals are checked without
 * pairing, and those tests confirm that nothing reaches Prefs.
 */
package com.cytetia.uaa

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.cytetia.uaa.AppHarness.tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 设置 tab, run from MainActivity against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val session = AppSession()
    private val gateway get() = session.gateway
    private val prefs get() = Prefs.get(AppHarness.app)

    @Before fun setUp() { session.launch() }

    private fun pairAndOpenSettings() {
        AppHarness.pairThroughUi(compose, gateway.url, gateway.token)
        AppHarness.awaitEncrypted()
        compose.tab("设置").performClick()
    }

    /**
     * Settings rows can sit below the fold, so each one is scrolled into view before the click.
     */
    private fun clickScrolled(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun pairingEndsOnlineEncryptedWithFingerprintShown() {
        AppHarness.pairThroughUi(compose, gateway.url, gateway.token)
        // A successful pairing switches to 对话 by itself, before the link is even encrypted.
        compose.tab("对话").assertIsSelected()
        AppHarness.awaitEncrypted()
        compose.tab("设置").performClick()
        // The status line shows the protocol number and the encryption state, and the fingerprint
        // line shows exactly the value pinned in Prefs.
        compose.onNodeWithText("协议 v3 · 已加密").assertIsDisplayed()
        compose.onNodeWithText("服务端指纹：${prefs.e2eeServerFp}").assertExists()
    }

    @Test
    fun checkButtonMarksFingerprintVerified() {
        pairAndOpenSettings()
        clickScrolled("我已核对指纹")
        assertTrue(prefs.e2eeServerFpVerified)
        compose.onNodeWithText("指纹已核对").assertExists()
    }

    @Test
    fun systemInfoAndBalanceShowTheGatewaysAnswers() {
        pairAndOpenSettings()
        clickScrolled("获取系统信息")
        AppHarness.await("system info") { Hub.systemInfo.value.data != null }
        // The expected host name and core count are read from the machine running the test, so the
        // gateway must report that same host.
        val host = java.io.File("/etc/hostname").readText().trim()
        compose.onNodeWithText("主机：$host", substring = true).assertExists()
        compose.onNodeWithText("CPU ${Runtime.getRuntime().availableProcessors()} 核", substring = true).assertExists()
        clickScrolled("查询余额")
        AppHarness.await("balance") { Hub.balance.value.data != null }
        // The balance answer carries a message instead of an amount, and usage reads 0 tokens.
        compose.onNodeWithText("替身网关没有接模型服务商，查不到余额").assertExists()
        compose.onNodeWithText("今日用量：0 tokens").assertExists()
    }

    @Test
    fun silentSwitchMakesFinishedTaskNotifyQuietly() {
        pairAndOpenSettings()
        compose.onNodeWithText("任务完成时静默通知").performScrollTo()
        // onNode needs exactly one match, so this switch must be the only toggleable node on
        // screen.
        compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
        assertTrue(prefs.silentTaskNotifications)
        Hub.chatSend("静默一下")
        AppForeground.onPause() // the app goes to the background
        val nm = AppHarness.app.getSystemService(NotificationManager::class.java)
        // The finished task posts on CH_TASK and posts nothing on CH_TASK_POP.
        AppHarness.await("task notification") { shadowOf(nm).allNotifications.any { it.channelId == MobileService.CH_TASK } }
        assertTrue(shadowOf(nm).allNotifications.none { it.channelId == MobileService.CH_TASK_POP })
    }

    @Test
    fun forgetReturnsToUnpairedApp() {
        pairAndOpenSettings()
        clickScrolled("忘记配对")
        // Forgetting stops the service. Once Link.client is null, the pairing and the pinned
        // fingerprint are gone, the form shows again and the link is IDLE.
        AppHarness.await("service stopped") { Link.client == null }
        assertFalse(prefs.isPaired)
        assertEquals("", prefs.e2eeServerFp)
        compose.onNodeWithText("配对码").assertExists()
        assertEquals(LinkState.IDLE, Hub.link.value.state)
    }

    @Test
    fun badTokenShowsTheGatewaysRefusal() {
        AppHarness.pairThroughUi(compose, gateway.url, "wrong")
        AppHarness.await("refusal") { Hub.link.value.state == LinkState.FAILED }
        compose.tab("设置").performClick()
        // The refusal shows on the status line, and the pairing form stays for another try.
        compose.onNodeWithText("连接失败 · 配对码无效").assertExists()
        compose.onNodeWithText("配对码").assertExists()
    }

    @Test
    fun emptyUrlIsRefusedAndNothingStored() {
        // Only the token is filled in at first, so the empty URL is refused. After that, an http
        // URL is refused for its scheme.
        compose.onNodeWithText("配对码").performTextInput(gateway.token)
        compose.onNodeWithText("开始配对").performClick()
        compose.onNodeWithText("请填写网关地址和配对码").assertExists()
        compose.onNodeWithText("网关地址").performTextInput("http://127.0.0.1:1/ws")
        compose.onNodeWithText("开始配对").performClick()
        compose.onNodeWithText("网关地址必须以 ws:// 或 wss:// 开头").assertExists()
        // Neither refusal writes to Prefs, and the tab stays on 设置.
        assertEquals("", prefs.wsUrl)
        assertEquals("", prefs.pendingToken)
        assertNotNull(compose.tab("设置").assertIsSelected())
    }
}
