package com.cytetia.uaa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import android.net.ConnectivityManager
import org.robolectric.RobolectricTestRunner

/** Pairing, encryption, chat and reconnects through MobileService / WsClient / Hub against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GatewayLinkTest {
    @get:Rule val session = AppSession()
    private val gateway get() = session.gateway
    private val prefs get() = Prefs.get(AppHarness.app)

    private fun pair(token: String = gateway.token) {
        prefs.wsUrl = gateway.url
        prefs.pendingToken = token
        MobileService.start(AppHarness.app)
    }

    @Test
    fun pairingStoresWrappedCredentialAndPinsFingerprint() {
        pair()
        AppHarness.awaitEncrypted()
        assertTrue(prefs.isPaired)
        val stored = AppHarness.app.getSharedPreferences("hermes_mobile", 0).getString("credential_enc", "")!!
        assertTrue(stored, stored.startsWith("{") && prefs.credential !in stored)
        assertEquals("", prefs.pendingToken)
        assertTrue(prefs.e2eeServerFp.isNotEmpty())
        assertEquals(prefs.e2eeServerFp, Hub.link.value.fingerprint)
        assertEquals(3, Hub.link.value.protocol)
        assertEquals("Loomi 替身网关", Hub.link.value.serverName)
        assertTrue(Link.isEncrypted() && Link.isForwardSecret())
    }

    @Test
    fun restartedClientResumesWithItsCredential() {
        pair()
        AppHarness.awaitEncrypted()
        val credential = prefs.credential
        val device = prefs.deviceId
        MobileService.stop(AppHarness.app)
        AppHarness.await("stopped") { Link.client == null }
        MobileService.start(AppHarness.app)
        AppHarness.await("resumed") { Link.client != null && Hub.link.value.online && Hub.link.value.encrypted }
        assertEquals(credential, prefs.credential)
        assertEquals(device, prefs.deviceId)
    }

    @Test
    fun messageGetsAckAndStreamedAnswer() {
        pair()
        AppHarness.awaitEncrypted()
        assertTrue(Hub.chatSend("你好，替身"))
        AppHarness.await("answer") { Hub.chat.value.any { it.role == Hub.Role.ASSISTANT && it.status == Hub.Status.DONE } }
        val (user, answer) = Hub.chat.value
        assertEquals(Hub.Status.SENT, user.status)
        assertEquals("收到：你好，替身", answer.text)
        assertEquals(null, Hub.activeRun.value)
    }

    @Test
    fun closedSocketIsFollowedByReconnect() {
        pair()
        AppHarness.awaitEncrypted()
        val since = Hub.link.value.since
        gateway.dropConnections()
        AppHarness.await("retrying") { Hub.link.value.state == LinkState.RETRYING }
        AppHarness.awaitEncrypted("reconnected", stepMs = 200)
        assertEquals(1L, Hub.diag.value.reconnects)
        assertNotEquals(since, Hub.link.value.since)
    }

    @Test
    fun silentLinkIsDroppedByTheIdleWatchdogAndNetworkReturnReconnectsAtOnce() {
        pair()
        AppHarness.awaitEncrypted()
        // nothing heard for 100 s (the app reads the wall clock; the looper's clock is moved on)
        WsClient::class.java.getDeclaredField("lastHeardMs").apply { isAccessible = true }
            .setLong(Link.client, System.currentTimeMillis() - 100_000)
        AppHarness.await("idle drop", stepMs = 10_000) { Hub.diag.value.reconnects == 1L }
        assertTrue(Hub.diag.value.lastError.startsWith("连接静默"))
        AppHarness.awaitEncrypted("reconnected", stepMs = 200)

        gateway.dropConnections()
        AppHarness.await("retrying") { Hub.link.value.state == LinkState.RETRYING }
        val cm = AppHarness.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        AppHarness.awaitEncrypted() // without waiting out the backoff: the clock does not move here
    }

    @Test
    fun wrongTokenEndsFailedWithTheRefusal() {
        pair("not-the-token")
        AppHarness.await("failed") { Hub.link.value.state == LinkState.FAILED }
        assertEquals("配对码无效", Hub.link.value.detail)
        assertFalse(prefs.isPaired)
        assertEquals("", prefs.pendingToken)
    }
}
