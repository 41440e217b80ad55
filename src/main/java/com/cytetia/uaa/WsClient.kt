/*
 * Keeps one WebSocket link to the paired server alive. On open, it sends a hello carrying either a
 * pairing token or stored credentials. After hello.ok it runs a version-specific key exchange
 * (none for v1, a static enroll for v2, an ephemeral signed exchange for v3) before business
 * frames flow. Incoming text passes ordering and encryption checks in the listener, and only
 * accepted frames reach dispatch, which updates Hub and fires the approval and run-finished
 * callbacks. Outgoing frames go through sendFrame, which holds them in a bounded queue until the
 * link is ready. Errors end in dropSocket, which reconnects with backoff, or in fatal, which stops
 * for good.
 */
package com.cytetia.uaa

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket 连接客户端：自动重连、空闲看门狗、握手完成前的发送队列，以及按协商版本建立端到端加密。
 */
class WsClient(
    private val context: Context,
    private val prefs: Prefs,
    private val onApproval: (ApprovalCard) -> Unit,
    private val onRunFinished: (TaskItem) -> Unit,
) {
    /**
     * Timing and limit constants; every duration here is in milliseconds.
     */
    companion object {
        private const val TAG = "Loomi/WS"
        /**
         * Indexed by attempt and clamped to the last entry. Attempt 0 waits 1000 ms plus up to 899
         * ms of jitter, and attempt 6 or any higher attempt always waits 60000 ms plus jitter.
         */
        private val BACKOFF = longArrayOf(1_000, 2_000, 5_000, 10_000, 20_000, 30_000, 60_000)
        private const val MAX_QUEUED = 64
        private const val ENROLL_TIMEOUT_MS = 8_000L
        private const val IDLE_TIMEOUT_MS = 90_000L
        /**
         * Counts only consecutive failures that are not replays. Any successful decrypt resets the
         * count.
         */
        private const val MAX_DECRYPT_FAILURES = 3
        /**
         * Limits re-enrolls on enc_required to one per connection; open resets the counter.
         */
        private const val MAX_ENC_RETRY = 1
        /**
         * A normal close of an encrypted link after an age in this inclusive range counts toward
         * switching pongs to plaintext.
         */
        private const val HEARTBEAT_CLOSE_MIN = 20_000L
        private const val HEARTBEAT_CLOSE_MAX = 120_000L
    }

    /**
     * Reconnects, the idle watchdog and enroll timeouts are all posted here.
     * removeCallbacksAndMessages(null) in stop and pairNow therefore cancels all of them at once.
     */
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // WS 长连接不读超时。
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The only socket whose callbacks count. Listener methods compare by identity, so events from
     * a socket already replaced or canceled are dropped.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * Cleared by stop and fatal. While false, the watchdog, reconnectRunnable, scheduleReconnect
     * and the network callback do nothing.
     */
    @Volatile private var wantConnection = false
    @Volatile private var pairingToken: String? = null
    /**
     * Reset by open and set only in onHelloOk. Until it is set, outgoing frames are queued and
     * encrypted frames are rejected.
     */
    @Volatile private var handshakeDone = false
    /**
     * Stays 0 until hello.ok, then holds the server's protocol version; every encryption rule
     * below branches on it.
     */
    @Volatile private var negotiated = 0
    /**
     * Once set in onClosed, nothing in this class clears it, so it lasts for the life of the
     * client.
     */
    @Volatile private var plaintextHeartbeat = false
    /**
     * Survives across connections so that two short closes on separate links can add up.
     */
    private var shortCloses = 0
    @Volatile private var connectedAtMs = 0L
    /**
     * Backoff index. It resets to 0 on hello.ok, reconnect, pairNow and network recovery.
     */
    private var attempt = 0
    private var decryptFailures = 0
    private var encRetries = 0

    /** 最后一次收到服务端数据的时间，供空闲看门狗判断。 */
    @Volatile private var lastHeardMs = 0L

    /**
     * Holds the per-connection session. open calls onNewConnection on it for every new socket.
     */
    private val e2ee = E2ee()
    /**
     * Frames waiting for handshake or encryption. Guarded by its own monitor because senders and
     * socket callbacks may run on different threads.
     */
    private val queued = ArrayDeque<JSONObject>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Checks wantConnection again at run time, so a stop that happens after posting still prevents
     * the reopen.
     */
    private val reconnectRunnable = Runnable { if (wantConnection) open() }

    /**
     * If the stored key pair cannot be loaded, the client is still built; pairNow loads the
     * identity again.
     */
    init {
        try {
            e2ee.useIdentity(prefs.e2eeKeyPair())
        } catch (t: Throwable) {
            Log.w(TAG, "e2ee identity unavailable: ${t.message}")
        }
    }

    /** 空闲看门狗：连接静默超过上限就断开并重连。 */
    private val idleWatchdog = object : Runnable {
        // Runs every 90 s. A link last heard at t=0 is seen at t=90 s with silence of exactly
        // 90000, which is not over the limit, so it drops at the next run near t=180 s.
        override fun run() {
            if (!wantConnection) return
            val silentMs = System.currentTimeMillis() - lastHeardMs
            // lastHeardMs > 0 skips a client that has never opened a socket.
            if (socket != null && lastHeardMs > 0L && silentMs > IDLE_TIMEOUT_MS) {
                dropSocket("连接静默 ${silentMs / 1000}s", retry = true)
            }
            // Reposts itself whatever the outcome; only removeCallbacksAndMessages ends the loop.
            main.postDelayed(this, IDLE_TIMEOUT_MS)
        }
    }

    private val listener = object : WebSocketListener() {
        // Sends hello and waits for hello.ok; the link counts as online only after that.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (synchronized(this) { socket } !== webSocket) return // 旧 socket 的回调，忽略。
            lastHeardMs = System.currentTimeMillis()
            connectedAtMs = System.currentTimeMillis()
            val token = pairingToken
            // When pairing, only the token goes. Otherwise deviceId, credential and the larger of
            // Hub's and the stored lastSeq go, so the server can replay events from there.
            val hello = Lmp.hello(
                protocolVersion = Lmp.PROTOCOL_VERSION,
                token = token,
                // 配对时只带配对码；否则用已有凭据续连。
                deviceId = if (token == null) prefs.deviceId else null,
                credential = if (token == null) prefs.credential else null,
                lastSeq = if (token == null) maxOf(Hub.lastSeq, prefs.lastSeq) else null,
                model = Build.MODEL ?: "Android",
                os = "Android ${Build.VERSION.RELEASE}",
                appVersion = BuildConfig.VERSION_NAME,
            )
            // Written straight to the socket, because sendFrame would queue it until handshakeDone
            // is set.
            webSocket.send(hello)
            Hub.setLink(LinkState.CONNECTING, "握手中…")
        }

        // Only the socket currently in use is handled, and any text, even unparseable, refreshes
        // lastHeardMs for the watchdog.
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (synchronized(this) { socket } !== webSocket) return
            lastHeardMs = System.currentTimeMillis()
            val raw = try {
                JSONObject(text)
            } catch (_: Exception) {
                return
            }
            // 握手完成前不应收到加密帧。
            if (E2ee.isEnvelope(raw) && !handshakeDone) {
                fatal("握手完成前收到加密帧，已拒绝连接")
                return
            }
            // An envelope is decrypted and the inner frame goes to dispatch; a null result means
            // it was rejected.
            if (E2ee.isEnvelope(raw)) {
                val inner = e2ee.open(raw)
                if (inner == null) {
                    val err = e2ee.lastError
                    // A replay ends the connection at once. Other decrypt errors are only counted.
                    if (err == "enc_replay") {
                        Hub.setDiag { it.copy(lastError = "检测到重放的加密帧（enc_replay）") }
                        fatal("检测到重放的加密帧，已断开连接")
                    } else {
                        // Three failures in a row cause a reconnect, which opens a fresh session
                        // with a new handshake.
                        decryptFailures++
                        Hub.setDiag { it.copy(lastError = err) }
                        if (decryptFailures >= MAX_DECRYPT_FAILURES) {
                            decryptFailures = 0
                            dropSocket("加密帧解密连续失败，重新握手", retry = true)
                        }
                    }
                    return
                }
                decryptFailures = 0
                dispatch(inner)
                return
            }
            // 明文帧：只处理握手与心跳；加密协商后的业务帧必须加密。
            when (raw.optString("t", raw.optString("type", ""))) {
                "hello.ok" -> if (handshakeDone) {
                    fatal("握手期间收到重复 hello.ok，已拒绝连接")
                } else {
                    onHelloOk(raw)
                }
                "enc.ok" -> if (e2ee.ready) {
                    fatal("加密已建立，收到明文 enc.ok，已拒绝连接")
                } else {
                    onEncOk(raw)
                }
                "ping" -> sendHeartbeat()
                "pong" -> Unit
                "error" -> Frame.parse(raw)?.let { handleServerError(it) }
                "enc.enroll" -> fatal("收到服务端 enc.enroll（协议方向错误），已拒绝连接")
                else -> {
                    // Before hello.ok a business frame is only recorded as an anomaly and is not
                    // dispatched.
                    if (!handshakeDone) {
                        Hub.setDiag { it.copy(lastError = "握手完成前收到业务帧：${raw.optString("t", raw.optString("type", ""))}") }
                        return
                    }
                    // Plaintext business frames are dispatched only on v1 links that have no
                    // session. At v2 and above they end the connection.
                    if (e2ee.ready || negotiated >= 2) {
                        Hub.setDiag { it.copy(lastError = "收到明文业务帧：${raw.optString("t", raw.optString("type", ""))}") }
                        fatal("连接未加密，已拒绝")
                    } else {
                        dispatch(raw)
                    }
                }
            }
        }

        // Transport failures always reconnect through dropSocket.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (synchronized(this) { socket } !== webSocket) return
            val reason = t.message ?: t.javaClass.simpleName
            Log.w(TAG, "socket failure: $reason")
            dropSocket("连接断开（$reason）", retry = true)
        }

        // The server's close is answered, so that OkHttp reports onClosed below.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        // lived is measured from onOpen. Example: code 1000 at 45 s on an encrypted link adds to
        // shortCloses, 130 s clears it, and 10 s changes nothing.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (synchronized(this) { socket } !== webSocket) return
            val lived = System.currentTimeMillis() - connectedAtMs
            // On the second counted close, pongs switch to plaintext for the rest of the client's
            // life.
            if (code == 1000 && e2ee.ready && lived in HEARTBEAT_CLOSE_MIN..HEARTBEAT_CLOSE_MAX) {
                // 加密连接存活不久即被服务端正常关闭：连续两次后改用明文心跳。
                shortCloses++
                if (shortCloses >= 2 && !plaintextHeartbeat) {
                    plaintextHeartbeat = true
                    Hub.setDiag {
                        it.copy(lastError = "服务端未把加密心跳计为保活，心跳改用明文（服务端待修）")
                    }
                }
            } else if (lived > HEARTBEAT_CLOSE_MAX) {
                shortCloses = 0
            }
            // Every server close, counted or not, reconnects with backoff.
            dropSocket("服务端关闭（$code）", retry = true)
        }
    }

    /** 记下配对码，下次 hello 时带上。 */
    fun setPairingToken(token: String) {
        // Takes effect only on the next onOpen; the current socket is left as it is.
        pairingToken = token
    }

    /** 立即重连，重置退避计数。 */
    fun reconnect() {
        // Unlike start, this runs even when already connected and throws away queued frames. It
        // also posts another watchdog without removing the existing one.
        attempt = 0
        wantConnection = true
        registerNetworkCallback()
        main.removeCallbacks(reconnectRunnable)
        cancelSocket()
        clearQueue()
        open()
        main.postDelayed(idleWatchdog, IDLE_TIMEOUT_MS)
    }

    /**
     * Both the socket and Hub's link state are checked, because the socket exists from open
     * onward, long before ONLINE is set.
     */
    fun isOnline() = socket != null && Hub.link.value.state == LinkState.ONLINE
    fun supportsV2() = negotiated >= 2

    /**
     * Requires the current connection's handshake as well as a ready session.
     */
    fun isEncrypted() = e2ee.ready && handshakeDone

    fun isForwardSecret() = e2ee.ephemeral && handshakeDone

    /**
     * Both the session's own check and the user's stored confirmation of the pinned fingerprint
     * are needed.
     */
    fun isPeerVerified() = e2ee.peerVerified && prefs.e2eeServerFpVerified

    /**
     * 扫码配对入口：丢弃旧的加密会话与队列，用配对码重新连接。
     */
    fun pairNow(token: String) {
        // Clears every pending main-thread task before the single new watchdog is posted. The
        // identity is loaded again after forget, because forget may drop it.
        pairingToken = token
        attempt = 0
        wantConnection = true
        registerNetworkCallback()
        main.removeCallbacksAndMessages(null)
        e2ee.forget()
        clearQueue()
        e2ee.useIdentity(prefs.e2eeKeyPair())
        cancelSocket()
        open()
        main.postDelayed(idleWatchdog, IDLE_TIMEOUT_MS)
    }

    /**
     * Does nothing if already wanted, so repeated calls neither open extra sockets nor post extra
     * watchdogs.
     */
    fun start() {
        if (wantConnection) return
        wantConnection = true
        registerNetworkCallback()
        open()
        main.postDelayed(idleWatchdog, IDLE_TIMEOUT_MS)
    }

    /** 停止连接，不再重连。 */
    fun stop() {
        // The socket is nulled before close, so its onClosed fails the identity check and no
        // reconnect is scheduled.
        wantConnection = false
        unregisterNetworkCallback()
        main.removeCallbacksAndMessages(null)
        val old = socket
        socket = null
        if (old != null) {
            try {
                old.close(1000, "client stop")
            } catch (_: Exception) {
            }
        }
        clearQueue()
        Hub.setLink(LinkState.IDLE, "已停止")
    }

    /**
     * Builds the envelope with fields v, type and payload, then leaves routing to sendFrame.
     */
    fun send(type: String, payload: JSONObject): Boolean =
        sendFrame(JSONObject().put("v", Lmp.V3).put("type", type).put("payload", payload))

    fun sendV2(type: String, body: JSONObject): Boolean = sendFrame(Lmp.v2(type, body))

    /**
     * Returns true when the frame is only queued. Example: before hello.ok, send returns true but
     * nothing is written until flushQueue runs.
     */
    private fun sendFrame(frame: JSONObject): Boolean {
        if (socket == null) return false
        // 握手完成前先排队。
        if (!handshakeDone) {
            queue(frame)
            return true
        }
        // Once the session is ready, every frame is sealed, whatever the version.
        if (e2ee.ready) return writeSealed(frame)
        // 已协商 v2 及以上但加密尚未建立：排队等加密就绪。
        if (negotiated >= 2) {
            queue(frame)
            return true
        }
        return writeText(frame.toString())
    }

    /**
     * A seal failure is reported to Hub's diagnostics and returns false; nothing is written.
     * Sealing and writing are one step, so frames sealed on different threads reach the socket in
     * the order of their seq.
     */
    @Synchronized
    private fun writeSealed(frame: JSONObject): Boolean {
        val env = e2ee.seal(frame) ?: run {
            Hub.setDiag { it.copy(lastError = "加密失败：${e2ee.lastError}") }
            return false
        }
        return writeText(env.toString())
    }

    /**
     * Returns OkHttp's send result, which is false when the socket is closing or its outgoing
     * buffer is full. A thrown error also gives false.
     */
    private fun writeText(text: String): Boolean {
        val ws = socket ?: return false
        return try {
            ws.send(text)
        } catch (e: Exception) {
            Log.w(TAG, "send failed: ${e.message}")
            false
        }
    }

    /** 回应服务端 ping；必要时以明文发送。 */
    private fun sendHeartbeat() {
        // The plaintext pong bypasses sealing and queueing. Otherwise send seals it, queues it on
        // v2+ before the keys are ready, or writes it plainly on v1.
        if (plaintextHeartbeat && negotiated >= 2) {
            writeText(JSONObject().put("v", Lmp.V3).put("type", "pong").put("payload", JSONObject()).toString())
        } else {
            send("pong", JSONObject())
        }
    }

    /**
     * Bounded at 64 frames. The 65th drops the oldest frame, and nothing tells its sender.
     */
    private fun queue(frame: JSONObject) {
        synchronized(queued) {
            if (queued.size >= MAX_QUEUED) queued.removeFirst()
            queued.addLast(frame)
        }
    }

    private fun clearQueue() = synchronized(queued) { queued.clear() }

    /**
     * Takes a snapshot and clears it under the lock, then writes outside the lock so the network
     * send never holds the monitor. Frames go sealed if the session is ready, else plain; the
     * plain case is the v1 path.
     */
    private fun flushQueue() {
        val pending = synchronized(queued) {
            val copy = queued.toList()
            queued.clear()
            copy
        }
        if (pending.isEmpty()) return
        Hub.setDiag { it.copy(e2eePending = 0) }
        for (frame in pending) {
            if (e2ee.ready) writeSealed(frame) else writeText(frame.toString())
        }
    }

    /**
     * Nulls the field first so the canceled socket's callbacks fail the identity check. cancel
     * drops the connection without a close handshake.
     */
    private fun cancelSocket() {
        val old = socket
        socket = null
        old?.let {
            try {
                it.cancel()
            } catch (e: Exception) {
                Log.w(TAG, "cancel old socket failed: ${e.message}")
            }
        }
    }

    /**
     * 建立新连接，重置本次连接的握手与加密状态。
     */
    private fun open() {
        // With no stored URL there is nothing to connect to; the link goes idle and no retry is
        // scheduled.
        val url = prefs.wsUrl
        if (url.isEmpty()) {
            Hub.setLink(LinkState.IDLE, "未配对")
            return
        }
        // Any pending backoff reopen is removed so this open cannot be followed by a second one.
        main.removeCallbacks(reconnectRunnable)
        cancelSocket()
        handshakeDone = false
        negotiated = 0
        encRetries = 0
        decryptFailures = 0
        // Per-connection state is reset here so nothing from a previous socket, such as keys,
        // counters or the negotiated version, carries over.
        e2ee.onNewConnection()
        Hub.onConnectionEstablished()
        Hub.setCrypto(0, false)
        lastHeardMs = System.currentTimeMillis()
        // attempt is 0 on a first or forced open, so only backoff reopens show RETRYING.
        Hub.setLink(if (attempt == 0) LinkState.CONNECTING else LinkState.RETRYING, "连接中…")
        // Stored under the listener's lock, which its callbacks take before they compare, so a fast
        // onOpen or onFailure can't run before the new socket is known.
        synchronized(listener) { socket = http.newWebSocket(Request.Builder().url(url).build(), listener) }
    }

    private fun scheduleReconnect(reason: String) {
        if (!wantConnection) return
        // Example: attempt 2 gives 5000 plus, say, 412, which is 5412 ms, shown as 5s. attempt
        // then becomes 3.
        val delay = BACKOFF[attempt.coerceAtMost(BACKOFF.size - 1)] + Random.nextLong(0, 900)
        attempt++
        Hub.setLink(LinkState.RETRYING, "$reason · ${delay / 1000}s 后重试")
        Hub.setDiag {
            it.copy(reconnects = it.reconnects + 1, lastError = reason)
        }
        main.removeCallbacks(reconnectRunnable)
        main.postDelayed(reconnectRunnable, delay)
    }

    /**
     * Pending sends, file transfers and queued frames are all failed before any retry, because the
     * next socket gets a new session.
     */
    private fun dropSocket(reason: String, retry: Boolean) {
        cancelSocket()
        Hub.failPendingSends(reason)
        FileTransfer.abortAll(reason)
        clearQueue()
        if (retry && wantConnection) scheduleReconnect(reason) else Hub.setLink(LinkState.IDLE, reason)
    }

    /**
     * 不可恢复的错误：断开且不再自动重连。
     */
    private fun fatal(message: String) {
        // wantConnection goes false first, so callbacks already queued, such as the watchdog,
        // network recovery or reconnectRunnable, cannot reopen the link.
        wantConnection = false
        main.removeCallbacks(reconnectRunnable)
        Hub.setCrypto(negotiated, false, securityError = message)
        cancelSocket()
        clearQueue()
        Hub.failPendingSends(message)
        FileTransfer.abortAll(message)
        Hub.setLink(LinkState.FAILED, message)
    }

    /**
     * Records the negotiated version and credentials, then branches on the version into no
     * encryption, a v2 enroll or a v3 ephemeral exchange.
     */
    private fun onHelloOk(raw: JSONObject) {
        if (handshakeDone) { fatal("握手期间收到重复 hello.ok，已拒绝连接"); return }
        val f = Frame.parse(raw) ?: return
        // Hub takes the server name, version and truncated flag into LinkInfo.
        Hub.onFrame(f, null)
        // A missing or non-positive protocol_version is treated as 1.
        val proto = f.int("protocol_version").takeIf { it > 0 } ?: 1
        // A stored fingerprint means a v3 session happened before, so any lower version here ends
        // the connection.
        if (prefs.e2eeServerFp.isNotEmpty() && proto < 3) {
            // 已钉住 v3 身份的服务端不允许降级。
            fatal("已钉住 v3 身份的服务端要求降级到 LMP v$proto，已拒绝连接")
            return
        }
        handshakeDone = true
        // A completed hello resets backoff, so the next failure starts again at 1 s.
        attempt = 0
        negotiated = proto
        prefs.negotiatedProtocol = proto

        val newCred = f.str("credential")
        if (newCred.isNotEmpty()) {
            // 未在配对却收到新凭据，视为异常。
            if (prefs.isPaired && pairingToken == null) {
                fatal("未请求重新配对，服务端却下发了新凭据，已拒绝连接"); return
            }
            prefs.credential = newCred
            prefs.deviceId = f.str("device_id").ifEmpty { prefs.deviceId }
            prefs.pendingToken = ""
            pairingToken = null
        } else if (prefs.deviceId.isEmpty()) {
            // A server that sends no credential can still set deviceId, but only when none is
            // stored.
            prefs.deviceId = f.str("device_id")
        }
        Hub.setDiag {
            it.copy(url = prefs.wsUrl, deviceId = prefs.deviceId, lastError = "")
        }

        val srvName = f.str("server_name")
        val srvVer = f.str("server_version")

        // v1 has no session, so the queue is flushed in plaintext right away.
        if (negotiated < 2) {
            // v1 服务端：不加密。
            Hub.setCrypto(negotiated, false)
            Hub.setLink(
                LinkState.ONLINE,
                listOf(srvName.ifEmpty { "Hermes" }, srvVer, "未加密（v1 服务端）").filter { it.isNotEmpty() }.joinToString(" · "),
            )
            flushQueue()
            afterHandshake(f); return
        }
        // v3 never reuses a cached key; it always does a fresh ephemeral exchange.
        if (negotiated >= 3) {
            beginV3(srvName, srvVer)
            afterHandshake(f); return
        }
        // v2：若服务端公钥已缓存则直接复用。
        val cachedPub = prefs.e2eeServerPubB64
        // v2 skips enrollment only when the server advertises e2ee and the cached key is accepted.
        if (f.bool("e2ee") && cachedPub.isNotEmpty() && e2ee.adoptCachedPeer(cachedPub, prefs.deviceId)) {
            cryptoReady(srvName, srvVer, e2ee.peerFingerprint)
            flushQueue()
            afterHandshake(f); return
        }
        // Queued frames stay held until onEncOk, because sendFrame keeps queueing at v2+ until the
        // session is ready.
        val enroll = e2ee.enrollFrame()
        if (enroll == null) { fatal("本机 E2EE 身份不可用，无法建立加密连接"); return }
        Hub.setCrypto(negotiated, false)
        Hub.setLink(LinkState.ONLINE, listOf(srvName.ifEmpty { "Hermes" }, srvVer, "正在建立端到端加密…").filter { it.isNotEmpty() }.joinToString(" · "))
        writeText(enroll.toString())
        // The timeout only warns and does not drop the link; frames stay queued meanwhile.
        main.postDelayed({
            if (!e2ee.ready && wantConnection) {
                Hub.setDiag { it.copy(lastError = "端到端加密握手超时（服务端没有回 enc.ok）") }
                Hub.setCrypto(negotiated, false, securityError = "等待服务端加密握手超时")
            }
        }, ENROLL_TIMEOUT_MS)
        afterHandshake(f)
    }

    /** 握手后：服务端事件窗口溢出时重新拉取任务列表。 */
    private fun afterHandshake(f: Frame) {
        // A truncated flag means the server's replay window overflowed past lastSeq, so the whole
        // task list is fetched again.
        if (f.bool("truncated")) {
            Hub.setDiag { it.copy(lastError = "服务端保留窗口已溢出，事件可能有缺口") }
            Hub.requestTaskList()
        }
    }

    /**
     * Each check that fails ends the connection: no prior hello, a session already ready, no
     * deviceId, or a frame style that does not match the negotiated version.
     */
    private fun onEncOk(raw: JSONObject) {
        if (!handshakeDone) {
            fatal("还没完成 hello 就收到 enc.ok，已拒绝连接")
            return
        }
        if (e2ee.ready) {
            fatal("加密已建立，收到明文 enc.ok，已拒绝连接")
            return
        }
        val deviceId = prefs.deviceId
        if (deviceId.isEmpty()) {
            fatal("服务端没有下发 device_id，无法派生会话密钥")
            return
        }
        // v3 样式的 enc.ok 带版本号或临时公钥/签名。
        val v3Style = raw.optInt("v", 0) >= 3 || raw.has("eph") || raw.has("sig")
        if (negotiated >= 3) {
            if (!v3Style) {
                fatal("v3 连接收到 v2 样式 enc.ok，已拒绝连接（不降级）")
                return
            }
            onEncOkV3(raw, deviceId)
            return
        }
        if (negotiated == 2) {
            if (v3Style) {
                fatal("v2 连接收到 v3 样式 enc.ok，已拒绝连接")
                return
            }
            // v2 accepts enc.ok only while an enroll sent by this client is still pending.
            if (e2ee.state != E2ee.State.ENROLLING) {
                fatal("没有待处理的加密握手（当前 ${e2ee.state}），已拒绝 enc.ok")
                return
            }
            if (!e2ee.onEncOk(raw, deviceId)) {
                fatal("加密握手失败：${e2ee.lastError}")
                return
            }
            // The server key is cached so the next v2 connection can skip enrollment.
            raw.optString("pub", "").takeIf { it.isNotEmpty() }?.let { prefs.e2eeServerPubB64 = it }
            // Name and version come from Hub's current link state, because the hello.ok frame is
            // no longer in scope.
            cryptoReady(Hub.link.value.serverName, Hub.link.value.serverVersion, raw.optString("fp", ""))
            flushQueue()
            return
        }
        fatal("v1 连接不应收到 enc.ok，已拒绝连接")
    }

    /** v3：发送临时密钥握手帧，并在超时未收到 enc.ok 时给出提示。 */
    private fun beginV3(srvName: String, srvVer: String) {
        // A null frame ends the connection; if the session gives no error text, a generic message
        // is shown.
        val enroll = e2ee.enrollFrameV3(prefs.deviceId)
        if (enroll == null) {
            fatal("E2EE 握手失败：${e2ee.lastError.ifEmpty { "无法生成握手帧" }}")
            return
        }
        Hub.setCrypto(negotiated, false)
        Hub.setLink(LinkState.ONLINE, listOf(srvName.ifEmpty { "Hermes" }, srvVer, "正在建立加密连接（临时密钥）…").filter { it.isNotEmpty() }.joinToString(" · "))
        writeText(enroll.toString())
        main.postDelayed({
            if (!e2ee.ready && wantConnection) {
                Hub.setDiag { it.copy(lastError = "加密握手超时（服务端没有回 enc.ok）") }
                Hub.setCrypto(negotiated, false, securityError = "等待服务端加密握手超时")
            }
        }, ENROLL_TIMEOUT_MS)
    }

    /** v3 enc.ok：校验服务端身份；首次连接时钉住其指纹。 */
    private fun onEncOkV3(raw: JSONObject, deviceId: String) {
        // With no pin, the session runs without an expected fingerprint and the result is treated
        // as a first pairing.
        val pinned = prefs.e2eeServerFp.takeIf { it.isNotEmpty() }
        when (val r = e2ee.onEncOkV3(raw, deviceId, pinned)) {
            is E2ee.V3Result.Ok -> {
                raw.optString("pub", "").takeIf { it.isNotEmpty() }?.let { prefs.e2eeServerPubB64 = it }
                // On first pairing, the received fingerprint is stored and marked unverified until
                // the user confirms it.
                if (pinned == null) {
                    // 首次配对：钉住指纹，待用户核验。
                    raw.optString("fp", "").takeIf { it.isNotEmpty() }?.let { prefs.e2eeServerFp = it }
                    prefs.e2eeServerFpVerified = false
                    Hub.setDiag {
                        it.copy(lastError = "服务端身份待核验（首配）：可与服务器上的指纹对一下")
                    }
                }
                cryptoReady(Hub.link.value.serverName, Hub.link.value.serverVersion, e2ee.peerFingerprint)
                flushQueue()
            }
            is E2ee.V3Result.FingerprintMismatch -> fatal(
                "服务端身份指纹与钉住的不一致，已拒绝连接" +
                    "（钉住 ${r.pinned.take(12)}… / 实际 ${r.actual.take(12)}…）"
            )
            is E2ee.V3Result.BadSignature -> fatal("服务端临时公钥签名校验失败，已拒绝连接")
            is E2ee.V3Result.Malformed -> fatal("加密握手失败：${r.detail}")
        }
    }

    /**
     * 加密建立：更新加密状态与连接描述。
     */
    private fun cryptoReady(srvName: String, srvVer: String, fp: String?) {
        // The fingerprint passed in is the one Hub displays.
        Hub.setCrypto(negotiated, true, fp.orEmpty())
        // Static keys mean the v2 path; otherwise the label depends on the user's verification of
        // the fingerprint.
        val mode = when {
            !e2ee.ephemeral -> "端到端加密（静态密钥，旧协议）"
            isPeerVerified() -> "端到端加密 · 临时密钥 · 身份已核验"
            else -> "端到端加密 · 临时密钥 · 身份未核验"
        }
        Hub.setLink(LinkState.ONLINE, listOf(srvName.ifEmpty { "Hermes" }, srvVer, mode).filter { it.isNotEmpty() }.joinToString(" · "))
    }

    /** 表示配对码已失效的错误码。 */
    private val DEAD_TOKEN_CODES = setOf(
        "invalid_token", "not_authorized", "unauthorized", "expired_token",
    )

    /**
     * 服务端报告配对码失效时，丢弃尚未使用的配对码。
     */
    private fun dropDeadPairingToken(frame: Frame) {
        // Only the listed codes count; any other error leaves the token in place.
        if (frame.str("code") !in DEAD_TOKEN_CODES) return
        // If no token is held in memory or prefs, there is nothing to clear.
        if (pairingToken == null && prefs.pendingToken.isEmpty()) return
        pairingToken = null
        prefs.pendingToken = ""
    }

    /** 处理服务端 error 帧；要求加密时重新发起一次握手。 */
    private fun handleServerError(frame: Frame) {
        // Token cleanup runs first for every error frame, including the ones re-enrolled below.
        dropDeadPairingToken(frame)
        val code = frame.str("code")
        val msg = frame.str("message").ifEmpty { code }
        // Example: on a v3 link with no session yet, the first enc_required sends a fresh v3
        // enroll and returns. A second enc_required falls through to Hub.
        if (code == "enc_required" && negotiated >= 2 && !e2ee.ready && encRetries < MAX_ENC_RETRY) {
            encRetries++
            val enroll = if (negotiated >= 3) e2ee.enrollFrameV3(prefs.deviceId) else e2ee.enrollFrame()
            if (enroll != null) {
                Hub.setCrypto(negotiated, false)
                writeText(enroll.toString())
                Hub.setDiag { it.copy(lastError = "服务端要求加密，正在重新握手…") }
                return
            }
        }
        // Hub receives the error with no timestamp, and the fatal flag then decides whether the
        // client stops.
        Hub.onFrame(frame, null)
        if (frame.bool("fatal")) fatal(msg.ifEmpty { "连接被服务端拒绝" })
    }

    /**
     * Handles frames that have passed the plaintext or decryption checks; unparseable frames are
     * dropped.
     */
    private fun dispatch(raw: JSONObject) {
        val frame = Frame.parse(raw) ?: return
        // 握手帧不应出现在加密通道内。
        if (frame.type == "hello.ok" || frame.type == "enc.ok" || frame.type == "enc.enroll") {
            // Handshake frames are accepted only in plaintext.
            fatal("收到加密的握手帧（${frame.type}），已拒绝连接")
            return
        }

        if (frame.type == "ping") {
            sendHeartbeat()
            return
        }
        if (frame.type == "pong") return
        if (frame.type == "error") {
            handleServerError(frame)
            return
        }

        // ts 可能是秒或毫秒，统一换成毫秒。
        val serverOrigin = if (frame.ts > 1.0e11) frame.ts else frame.ts * 1000.0

        // Example: ts 1.7e9 is taken as seconds and becomes 1.7e12 ms, while 1.7e12 is kept as it
        // is. Hub returns false for frames it has already seen.
        val fresh = Hub.onFrame(frame, serverOrigin.toLong())
        if (!fresh) return
        // The sequence is saved only after a fresh frame, so the next hello asks the server to
        // resume from here.
        prefs.lastSeq = Hub.lastSeq
        FileTransfer.onFrame(frame)
        when (frame.type) {
            "approval.required" ->
                Hub.approvals.value.firstOrNull { it.id == frame.str("approval_id") }?.let { onApproval(it) }
            "run.completed", "run.failed" ->
                (Hub.taskFor(frame.runId ?: frame.taskId ?: "")
                    ?: Hub.tasks.value.firstOrNull { it.runId == frame.runId })?.let(onRunFinished)
            "notification" -> {
                // Notification ids fall back to the sequence number when eventId is empty, for
                // example note_42.
                val note = "note_${frame.eventId.ifEmpty { frame.seq.toString() }}"
                (Hub.taskFor(frame.runId ?: frame.taskId ?: "") ?: Hub.taskFor(note))?.let(onRunFinished)
            }
        }
    }

    /**
     * Registers once per client; if registration throws, the client simply goes without
     * network-recovery reopens.
     */
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Moves to the main thread, where reconnects run, and reopens only if a
                    // connection is wanted and no socket exists.
                    main.post {
                        if (wantConnection && socket == null) {
                            // 网络恢复：立即重连，不等退避。
                            attempt = 0
                            Hub.setDiag { it.copy(lastError = "") }
                            open()
                        }
                    }
                }
            }
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "network callback unavailable: ${e.message}")
        }
    }

    /**
     * Lets registerNetworkCallback register again after stop, even if unregistering failed.
     */
    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
        networkCallback = null
    }
}
