/*
 * Runs MobileService with the real WsClient against the gateway from AppSession, and once against
 * a hand-built MockWebServer. The tests then check what ends up in Prefs, Hub.link, Hub.diag and
 * Hub.chat. Pairing starts by writing wsUrl and pendingToken to Prefs and starting the service, so
 * no UI is involved. Waits go through AppHarness.await, with a larger stepMs where the app's
 * timers must fire.
 */
package com.cytetia.uaa

import java.net.InetAddress
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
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

    /**
     * The service is started after the URL and the pending token are written to Prefs.
     */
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
        // The raw stored value is JSON and does not contain the plain credential. The pending
        // token is cleared once the pairing is done.
        val stored = AppHarness.app.getSharedPreferences("hermes_mobile", 0).getString("credential_enc", "")!!
        assertTrue(stored, stored.startsWith("{") && prefs.credential !in stored)
        assertEquals("", prefs.pendingToken)
        // The fingerprint pinned in Prefs must equal the one the link reports, over protocol 3.
        assertTrue(prefs.e2eeServerFp.isNotEmpty())
        assertEquals(prefs.e2eeServerFp, Hub.link.value.fingerprint)
        assertEquals(3, Hub.link.value.protocol)
        assertEquals("Loomi 替身网关", Hub.link.value.serverName)
        assertTrue(Link.isEncrypted() && Link.isForwardSecret())
    }

    @Test
    fun v2GatewayWithTheCachedKeyGetsWhatWasSentDuringHello() {
        val gatewayKey = LmpCrypto.newKeyPair()
        // hellos keeps the socket that sent hello so the test can answer it later, and every other
        // frame goes to frames.
        val hellos = LinkedBlockingQueue<WebSocket>(); val frames = LinkedBlockingQueue<JSONObject>()
        val v2 = MockWebServer()
        v2.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) =
                JSONObject(text).let { if (it.optString("type") == "hello") hellos.put(webSocket) else frames.put(it) }
            // Answers the client's close with a close so that the socket shuts on both sides.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        v2.start(InetAddress.getByName("127.0.0.1"), 0)
        prefs.wsUrl = "ws://127.0.0.1:${v2.port}/ws"; prefs.deviceId = "dev_2"; prefs.credential = "c-2"
        val phone = prefs.e2eeKeyPair() // the phone's identity exists before a server key is cached
        // With a server key cached, no handshake frame is exchanged. The test later derives the
        // same keys from ECDH of the two long-term keys.
        prefs.e2eeServerPubB64 = LmpCrypto.publicPointB64(gatewayKey.public as ECPublicKey)
        MobileService.start(AppHarness.app)
        AppHarness.await("hello") { hellos.isNotEmpty() }
        assertTrue(Hub.startNewSession()) // still connecting: held until the link is encrypted
        // A hello.ok with protocol_version 2 and e2ee true selects the v2 path.
        hellos.take().send(Lmp.v2("hello.ok", JSONObject().put("protocol_version", 2).put("e2ee", true)).toString())
        AppHarness.awaitEncrypted()
        val env = frames.poll(5, TimeUnit.SECONDS) ?: error("nothing sent after hello.ok")
        // Derives the direction keys from the gateway's private key and the phone's public key and
        // opens the first frame sent. That frame must be the held /new.
        val shared = LmpCrypto.ecdhX(gatewayKey.private as ECPrivateKey, phone.public as ECPublicKey)
        val codec = EnvelopeCodec("s2c", "c2s").apply { adopt("dev_2", LmpCrypto.deriveDirectionKeys(shared, "dev_2")) }
        val r = codec.open(LmpCrypto.unb64(env.getString("n")), LmpCrypto.unb64(env.getString("c"))) as EnvelopeCodec.OpenedFrame.Ok
        assertEquals("/new", Frame.parse(JSONObject(String(r.plaintext)))!!.str("text"))
        MobileService.stop(AppHarness.app)
        AppHarness.await("stopped") { Link.client == null }
        v2.shutdown()
    }

    @Test
    fun restartedClientResumesWithItsCredential() {
        pair()
        AppHarness.awaitEncrypted()
        // The credential and device id from the first pairing must come through the restart
        // unchanged.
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
        // Destructuring takes the first two entries, the user message and its answer.
        val (user, answer) = Hub.chat.value
        assertEquals(Hub.Status.SENT, user.status)
        // The answer echoes the input after 收到：.
        assertEquals("收到：你好，替身", answer.text)
        assertEquals(null, Hub.activeRun.value)
    }

    @Test
    fun closedSocketIsFollowedByReconnect() {
        pair()
        AppHarness.awaitEncrypted()
        // since changes on each new connection, which shows the link after the drop is a fresh
        // one.
        val since = Hub.link.value.since
        gateway.dropConnections()
        AppHarness.await("retrying") { Hub.link.value.state == LinkState.RETRYING }
        AppHarness.awaitEncrypted("reconnected", stepMs = 200)
        // The single drop counts as exactly one reconnect.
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
        // A stepMs of 10 000 gives the watchdog's check time to run. Its drop counts as one
        // reconnect and leaves an error starting with 连接静默.
        AppHarness.await("idle drop", stepMs = 10_000) { Hub.diag.value.reconnects == 1L }
        assertTrue(Hub.diag.value.lastError.startsWith("连接静默"))
        AppHarness.awaitEncrypted("reconnected", stepMs = 200)

        gateway.dropConnections()
        AppHarness.await("retrying") { Hub.link.value.state == LinkState.RETRYING }
        val cm = AppHarness.app.getSystemService(ConnectivityManager::class.java)!!
        // Calls onAvailable on each network callback the app registered with ConnectivityManager,
        // and this call alone must bring the link back.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        AppHarness.awaitEncrypted() // without waiting out the backoff: the clock does not move here
    }

    @Test
    fun wrongTokenEndsFailedWithTheRefusal() {
        pair("not-the-token")
        // A refused token ends in FAILED with the gateway's reason as detail. No pairing is
        // stored, and the pending token is still cleared.
        AppHarness.await("failed") { Hub.link.value.state == LinkState.FAILED }
        assertEquals("配对码无效", Hub.link.value.detail)
        assertFalse(prefs.isPaired)
        assertEquals("", prefs.pendingToken)
    }
}
