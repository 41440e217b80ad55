/*
 * STAND-IN for the Loomi gateway, the server that runs AI agents and commands on other machines; it is
 * not rebuilt. This plain stand-in lets the app's code run: it speaks LMP v3 over a WebSocket on
 * 127.0.0.1 (okhttp's MockWebServer), pairs with a token it prints at start, does the v3 enc.enroll /
 * enc.ok handshake with the project's LmpCrypto and EnvelopeCodec, answers a message by streaming its
 * echo as a run, asks for an approval before a "$ ..." command (and runs nothing), takes and sends back
 * files, and answers task.list, system.info (read from this machine) and model.balance (it has no model
 * provider). Run it alone: see the README.
 */
package com.cytetia.uaa.stubs

import com.cytetia.uaa.EnvelopeCodec
import com.cytetia.uaa.Frame
import com.cytetia.uaa.Lmp
import com.cytetia.uaa.LmpCrypto
import java.io.File
import java.net.InetAddress
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each WebSocket upgrade gets its own Conn, which refuses every frame but hello until a device
 * pairs by token or resumes by credential, then needs enc.enroll to build an EnvelopeCodec; only
 * sealed enc frames reach onInner. A session.send starts a Run on a daemon thread that streams the
 * echo as eight-character run.delta events paced by paceMs, and a "$ " command waits until
 * approval.resolve fills its queue or the run is cancelled. Devices, tasks, runs, uploads and the
 * event seq are shared by all connections for the process's life, and a timer pings connected
 * devices every 20 seconds.
 */
class StandInGateway private constructor(port: Int, private val paceMs: Long) {
    private val server = MockWebServer()
    /** The pairing token; valid for the life of the process. */
    val token: String = LmpCrypto.hex(LmpCrypto.randomBytes(8))
    val url: String
    /** Long-term identity key, kept for the life of the process. */
    private val identity = LmpCrypto.newKeyPair()
    private val identityB64 = LmpCrypto.publicPointB64(identity.public as ECPublicKey)
    private val startedMs = System.currentTimeMillis()
    private val seq = AtomicLong(0)
    private val ids = AtomicLong(0)
    private val tokensToday = AtomicLong(0)
    private val devices = ConcurrentHashMap<String, Device>()
    private val tasks = ConcurrentHashMap<String, JSONObject>()
    private val runs = ConcurrentHashMap<String, Run>()
    private val approvals = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val files = ConcurrentHashMap<String, Upload>()
    private val dir: File = kotlin.io.path.createTempDirectory("loomi-gateway").toFile()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "gateway-ping").apply { isDaemon = true } }

    private class Device(val credential: String, val name: String) {
        @Volatile var conn: Conn? = null
        @Volatile var taskId: String = ""
    }
    private class Run(val id: String, val taskId: String, val device: Device) { @Volatile var cancelled = false }
    private class Upload(val name: String, val size: Long, val sha256: String, val mime: String, val file: File) {
        var nextSeq = 0
    }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Conn())
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "ws://127.0.0.1:${server.port}/ws"
        timer.scheduleWithFixedDelay({ devices.values.forEach { it.conn?.send(frame("ping")) } }, 20, 20, TimeUnit.SECONDS)
    }

    /** Closes every open socket, as a restarting gateway would. */
    fun dropConnections() = devices.values.forEach { d -> d.conn?.ws?.close(1001, "restart"); d.conn = null }

    fun shutdown() {
        timer.shutdownNow(); dropConnections(); server.shutdown()
    }

    private fun now() = System.currentTimeMillis() / 1000.0
    private fun id(prefix: String) = prefix + ids.incrementAndGet()

    /** An outgoing frame: `{v, type, seq?, ts, run_id?, task_id?, payload}`; events carry a rising seq. */
    private fun frame(type: String, payload: JSONObject = JSONObject(), run: Run? = null, event: Boolean = false) =
        JSONObject().put("v", 3).put("type", type).put("ts", now()).put("payload", payload).apply {
            if (event) put("seq", seq.incrementAndGet())
            run?.let { put("run_id", it.id); put("task_id", it.taskId) }
        }

    /** One phone connection: plaintext until the v3 handshake, then only `enc` envelopes. */
    private inner class Conn : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        private var device: Device? = null
        private var deviceId = ""
        private var codec: EnvelopeCodec? = null

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        @Synchronized
        fun send(inner: JSONObject) {
            val c = codec ?: return
            val sealed = c.seal { n -> JSONObject(inner.toString()).put("_n", n).toString().toByteArray() }
            ws?.send(Lmp.v2("enc", JSONObject().put("n", LmpCrypto.b64(sealed.nonce))
                .put("c", LmpCrypto.b64(sealed.ciphertext)).put("v", 1)).toString())
        }

        private fun plain(o: JSONObject) { ws?.send(o.toString()) }

        private fun refuse(code: String, message: String) =
            plain(frame("error", JSONObject().put("code", code).put("message", message).put("fatal", true)))

        override fun onMessage(webSocket: WebSocket, text: String) {
            val raw = try { JSONObject(text) } catch (_: Exception) { return }
            val f = Frame.parse(raw) ?: return
            val c = codec
            when {
                f.type == "enc" && c != null -> {
                    val r = c.open(LmpCrypto.unb64(raw.optString("n")), LmpCrypto.unb64(raw.optString("c")))
                    if (r !is EnvelopeCodec.OpenedFrame.Ok) return
                    val inner = JSONObject(String(r.plaintext))
                    if (inner.optLong("_n", -1) != r.seq) return
                    Frame.parse(inner)?.let { onInner(it) }
                }
                f.type == "hello" -> hello(f)
                f.type == "enc.enroll" && device != null -> enroll(raw)
                device == null -> refuse("unauthorized", "请先 hello")
                else -> plain(frame("error", JSONObject().put("code", "enc_required").put("message", "需要端到端加密")))
            }
        }

        private fun hello(f: Frame) {
            val tok = f.str("token")
            val ok = JSONObject().put("protocol_version", 3).put("server_name", "Loomi 替身网关").put("server_version", "0.1-stand-in")
            val name = f.obj("device_info")?.optString("name").orEmpty()
            if (tok.isNotEmpty()) {
                if (tok != token) return refuse("invalid_token", "配对码无效")
                deviceId = id("dev_")
                val d = Device(LmpCrypto.hex(LmpCrypto.randomBytes(24)), name)
                devices[deviceId] = d
                device = d
                ok.put("credential", d.credential)
            } else {
                val d = devices[f.str("device_id")]
                if (d == null || d.credential != f.str("credential")) return refuse("unauthorized", "设备凭据无效")
                deviceId = f.str("device_id"); device = d
                // continue after the events the phone has seen
                seq.accumulateAndGet(f.long("last_seq")) { a, b -> maxOf(a, b) }
            }
            device!!.conn = this
            plain(Lmp.v2("hello.ok", ok.put("device_id", deviceId)))
        }

        private fun enroll(raw: JSONObject) {
            val eph = raw.optString("eph"); val sid = raw.optString("sid")
            val ok = runCatching {
                LmpCrypto.verify(LmpCrypto.decodePoint(raw.optString("pub")),
                    LmpCrypto.ephTranscriptC2s(deviceId, eph, sid), LmpCrypto.unb64(raw.optString("sig")))
            }.getOrDefault(false)
            if (!ok || raw.optInt("v") < 3) return refuse("bad_enroll", "enc.enroll 签名校验失败")
            val mine = LmpCrypto.newKeyPair()
            val mineB64 = LmpCrypto.publicPointB64(mine.public as ECPublicKey)
            val keys = LmpCrypto.deriveSessionKeys(
                LmpCrypto.ecdhX(mine.private as ECPrivateKey, LmpCrypto.decodePoint(eph)), deviceId, sid)
            val sig = LmpCrypto.sign(identity.private as ECPrivateKey, LmpCrypto.ephTranscriptS2c(deviceId, eph, mineB64, sid))
            plain(Lmp.v2("enc.ok", JSONObject().put("v", 3).put("pub", identityB64).put("eph", mineB64).put("sid", sid)
                .put("sig", LmpCrypto.b64(sig)).put("fp", LmpCrypto.fingerprintOf(identityB64))))
            codec = EnvelopeCodec("s2c", "c2s").apply {
                adoptSession(deviceId, keys, LmpCrypto.unb64(sid))
            }
        }

        private fun onInner(f: Frame) {
            val d = device ?: return
            when (f.type) {
                "ping" -> send(frame("pong"))
                "session.send" -> {
                    val ack = JSONObject().put("action", "session.send")
                    if (f.has("request_id")) ack.put("request_id", f.str("request_id"))
                    send(frame("ack", ack))
                    val text = f.str("text")
                    when {
                        text == "/new" -> d.taskId = ""
                        text.startsWith("/notify ") -> send(frame("notification", JSONObject().put("title", "通知")
                            .put("text", text.removePrefix("/notify ")).put("category", "result"), event = true)
                            .put("event_id", id("ev_")))
                        else -> {
                            if (d.taskId.isEmpty()) d.taskId = id("task_")
                            startRun(d, d.taskId, text, f.payload.optJSONArray("attachments"))
                        }
                    }
                }
                "run.cancel" -> runs[f.str("run_id")]?.cancelled = true
                "run.resume" -> runs[f.str("run_id")]?.let { startRun(d, it.taskId, f.str("text"), null) }
                "approval.resolve" -> approvals[f.str("approval_id")]?.offer(f.str("choice"))
                "task.list" -> send(frame("task.list.result", JSONObject().put("request_id", f.str("request_id"))
                    .put("tasks", JSONArray(tasks.values.sortedByDescending { it.optDouble("updated_at") }))))
                "system.info" -> send(frame("system.info.result", systemInfo()))
                "model.balance" -> send(frame("model.balance.result", JSONObject()
                    .put("error", "替身网关没有接模型服务商，查不到余额").put("is_available", false)
                    .put("today_tokens", tokensToday.get()).put("checked_at", now())))
                "file.put.begin" -> {
                    val uid = id("up_")
                    uploads[uid] = Upload(f.str("name"), f.long("size"), f.str("sha256"), f.str("mime"), File(dir, uid))
                    send(frame("file.put.ready", JSONObject().put("upload_id", uid).put("chunk_size", 65_536)))
                }
                "file.put.chunk" -> {
                    val u = uploads[f.str("upload_id")] ?: return
                    if (f.int("seq") != u.nextSeq) return fileError(f.str("upload_id"), "bad_seq", "分片乱序")
                    u.file.appendBytes(LmpCrypto.unb64(f.str("data"))); u.nextSeq++
                }
                "file.put.end" -> {
                    val uid = f.str("upload_id")
                    val u = uploads.remove(uid) ?: return fileError(uid, "unknown_upload", "没有这个上传")
                    val bytes = if (u.file.exists()) u.file.readBytes() else ByteArray(0)
                    val sha = LmpCrypto.sha256Hex(bytes)
                    val size = bytes.size.toLong()
                    if (size != u.size) return fileError(uid, "size_mismatch", "大小不符：声明 ${u.size}，收到 $size")
                    if (!sha.equals(u.sha256, ignoreCase = true)) return fileError(uid, "sha_mismatch", "sha256 不符")
                    val fileId = id("file_")
                    files[fileId] = u
                    // the path in the gateway's own storage
                    send(frame("file.put.done", JSONObject().put("upload_id", uid).put("file_id", fileId)
                        .put("sha256", sha).put("path", "uploads/${u.file.name}")))
                }
            }
        }

        private fun fileError(uid: String, code: String, detail: String) =
            send(frame("file.error", JSONObject().put("upload_id", uid).put("code", code).put("detail", detail)))
    }

    private fun startRun(d: Device, taskId: String, text: String, attachments: JSONArray?) {
        val run = Run(id("run_"), taskId, d)
        runs[run.id] = run
        tasks[taskId] = JSONObject().put("task_id", taskId).put("title", text.take(30)).put("status", "running").put("updated_at", now())
        Thread({ play(run, text, attachments) }, "gateway-${run.id}").apply { isDaemon = true }.start()
    }

    private fun emit(run: Run, type: String, payload: JSONObject = JSONObject()) =
        run.device.conn?.send(frame(type, payload, run, event = true))

    private fun end(run: Run, status: String, text: String) {
        tasks[run.taskId]?.put("status", status)?.put("updated_at", now())
        emit(run, "run.completed", JSONObject().put("status", status).put("text", text))
    }

    /** One run: started, an approval first for a "$ " command, the echo streamed in pieces, completed. */
    private fun play(run: Run, text: String, attachments: JSONArray?) {
        emit(run, "run.started", JSONObject().put("model", "echo"))
        var reply = "收到：$text"
        if (text.startsWith("$ ")) {
            val approvalId = id("ap_")
            val answer = LinkedBlockingQueue<String>().also { approvals[approvalId] = it }
            tasks[run.taskId]?.put("status", "waiting_approval")
            emit(run, "approval.required", JSONObject().put("approval_id", approvalId).put("command", text.removePrefix("$ "))
                .put("description", "替身网关只回显，不执行命令")
                .put("choices", JSONArray().put(choice("批准一次", "once", "primary"))
                    .put(choice("本会话允许", "session", "")).put(choice("拒绝", "deny", "danger"))))
            var choice: String? = null
            while (choice == null && !run.cancelled) choice = answer.poll(100, TimeUnit.MILLISECONDS)
            approvals.remove(approvalId)
            if (choice == null) return end(run, "cancelled", "")
            emit(run, "approval.resolved", JSONObject().put("approval_id", approvalId).put("choice", choice))
            if (choice == "deny") return end(run, "cancelled", "已拒绝：${text.removePrefix("$ ")}")
            tasks[run.taskId]?.put("status", "running")
            reply = "已批准（$choice），替身网关不执行命令：${text.removePrefix("$ ")}"
        }
        val files = (0 until (attachments?.length() ?: 0)).mapNotNull { i ->
            attachments!!.optJSONObject(i)?.optString("file_id")?.let { this.files[it] }
        }
        if (files.isNotEmpty()) reply += "\n附件：" + files.joinToString("、") { it.name }
        for (piece in reply.chunked(8)) {
            if (run.cancelled) return end(run, "cancelled", "")
            emit(run, "run.delta", JSONObject().put("text", piece))
            tokensToday.addAndGet(piece.length.toLong())
            Thread.sleep(paceMs)
        }
        files.forEach { sendBack(run, it) }
        end(run, "completed", reply)
    }

    private fun choice(label: String, choice: String, style: String) =
        JSONObject().put("label", label).put("choice", choice).put("style", style)

    /** Sends a received file back to the phone as file.msg / file.chunk / file.end. */
    private fun sendBack(run: Run, u: Upload) {
        val conn = run.device.conn ?: return
        val bytes = u.file.readBytes()
        val fileId = id("back_")
        val sha = LmpCrypto.sha256Hex(bytes)
        conn.send(Lmp.v2("file.msg", JSONObject().put("file_id", fileId).put("name", u.name).put("mime", u.mime)
            .put("size", bytes.size).put("sha256", sha).put("caption", "回传：${u.name}")).put("ts", now()))
        bytes.toList().chunked(65_536).forEachIndexed { i, part ->
            conn.send(Lmp.v2("file.chunk", JSONObject().put("file_id", fileId).put("seq", i)
                .put("data", LmpCrypto.b64(part.toByteArray()))))
        }
        conn.send(Lmp.v2("file.end", JSONObject().put("file_id", fileId).put("sha256", sha)))
    }

    /** This machine's figures, read from /proc and the root file system. */
    private fun systemInfo(): JSONObject {
        fun read(p: String) = runCatching { File(p).readText() }.getOrDefault("")
        val mem = read("/proc/meminfo").lines().mapNotNull { l ->
            val parts = l.split(Regex("[:\\s]+")); parts.getOrNull(1)?.toDoubleOrNull()?.let { parts[0] to it / 1024 }
        }.toMap()
        fun cpu() = read("/proc/stat").lineSequence().first().split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }
        fun net() = read("/proc/net/dev").lines().drop(2).filter { it.isNotBlank() && !it.trim().startsWith("lo:") }
            .map { it.substringAfter(':').trim().split(Regex("\\s+")) }
            .fold(0L to 0L) { (rx, tx), c -> rx + (c[0].toLongOrNull() ?: 0) to tx + (c[8].toLongOrNull() ?: 0) }
        val c1 = cpu(); val n1 = net(); Thread.sleep(200); val c2 = cpu(); val n2 = net()
        val total = (c2.sum() - c1.sum()).toDouble(); val idle = (c2[3] - c1[3]).toDouble()
        val memTotal = mem["MemTotal"] ?: 0.0; val memUsed = memTotal - (mem["MemAvailable"] ?: 0.0)
        val root = File("/")
        val gb = 1024.0 * 1024 * 1024
        val host = JSONObject()
            .put("hostname", read("/etc/hostname").trim().ifEmpty { InetAddress.getLocalHost().hostName })
            .put("uptime_s", read("/proc/uptime").substringBefore('.').toLongOrNull() ?: 0)
            .put("load", JSONArray(read("/proc/loadavg").split(' ').take(3).mapNotNull { it.toDoubleOrNull() }))
            .put("cores", Runtime.getRuntime().availableProcessors())
            .put("cpu_pct", if (total > 0) 100 * (1 - idle / total) else 0.0)
            .put("mem_total_mb", memTotal).put("mem_used_mb", memUsed)
            .put("mem_pct", if (memTotal > 0) 100 * memUsed / memTotal else 0.0)
            .put("swap_total_mb", mem["SwapTotal"] ?: 0.0).put("swap_used_mb", (mem["SwapTotal"] ?: 0.0) - (mem["SwapFree"] ?: 0.0))
            .put("disk", JSONArray().put(JSONObject().put("mount", "/").put("total_gb", root.totalSpace / gb)
                .put("used_gb", (root.totalSpace - root.freeSpace) / gb)
                .put("pct", if (root.totalSpace > 0) 100.0 * (root.totalSpace - root.freeSpace) / root.totalSpace else 0.0)))
            .put("net", JSONObject().put("rx_bps", (n2.first - n1.first) * 5.0).put("tx_bps", (n2.second - n1.second) * 5.0))
        read("/sys/class/thermal/thermal_zone0/temp").trim().toDoubleOrNull()?.let { host.put("temp_c", it / 1000) }
        return JSONObject().put("ts", now()).put("host", host)
            .put("gateway", JSONObject().put("version", "0.1-stand-in").put("uptime_s", (System.currentTimeMillis() - startedMs) / 1000)
                .put("seq", seq.get()).put("platform", System.getProperty("os.name") + " " + System.getProperty("os.arch")))
            .put("devices", JSONObject().put("paired", devices.size).put("online", devices.values.count { it.conn != null })
                .put("names", JSONArray(devices.values.map { it.name })))
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1:[port] (0 = a free port) and prints its URL and pairing token. */
        fun start(port: Int = 0, paceMs: Long = 150): StandInGateway = StandInGateway(port, paceMs).also {
            println("Loomi stand-in gateway: ${it.url}  pairing token: ${it.token}")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            start(args.firstOrNull()?.toInt() ?: 0)
            Thread.currentThread().join()
        }
    }
}
