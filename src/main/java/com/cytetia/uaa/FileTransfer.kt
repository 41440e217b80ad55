/*
 * Moves attachments between this device and the peer over Link: uploads run one at a time on a
 * background worker thread, and downloads are assembled from frames passed to onFrame. submit
 * queues a Job and starts the worker. runLoop takes each job, and runJob hashes the file, sends
 * the begin, chunk and end frames, and waits on inbox, which onFrame fills with the server's
 * replies. cancel, cancelAttachment and abortAll take the object's lock so the queue and current
 * are read together, and they stop a running job only by setting its cancelled flag. Downloads
 * live in downs keyed by file_id, and sweep on the main looper fails any that stop receiving
 * chunks.
 */
package com.cytetia.uaa

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 文件传输。
 *
 * 上传（发送方）：附件按提交顺序进入队列，由专用 daemon 线程 "loomi-upload" 串行处理：
 * 先算 sha256，经 Link 发 file.put.begin 并等 file.put.ready，再按协商的 chunk_size
 * 分片发 file.put.chunk，最后 file.put.end 并等 file.put.done。结果在 main 线程回调 Hub。
 *
 * 下载（接收方）：file.msg 建立在途下载，file.chunk 必须按 seq 连续到达，file.end 时
 * 校验 sha256 并落盘到 filesDir/attachments/。超过 45s 无新分片即中断。
 */
object FileTransfer {
    /**
     * Log tag for upload failures and metadata-query warnings.
     */
    private const val TAG = "Loomi/File"

    /** 默认分片大小。 */
    const val CHUNK_SIZE = 262_144
    /** 接收分片上限，同时限定协商出的 chunk_size。 */
    private const val MAX_RECV_CHUNK = 524_288
    /** 单文件上限（64 MiB）。 */
    const val MAX_FILE_BYTES = 64L * 1024 * 1024

    /**
     * How long await waits for file.put.ready after file.put.begin before runJob fails the job
     * with code timeout.
     */
    private const val READY_TIMEOUT_MS = 20_000L
    /**
     * Wait for file.put.done after file.put.end; it is longer than the ready wait.
     */
    private const val DONE_TIMEOUT_MS = 120_000L

    /** 下载无进展超时：超过即中断。 */
    const val DOWN_STALL_MS = 45_000L
    /**
     * Interval between sweep runs, so a stalled download is noticed roughly 45 to 50 seconds after
     * its last chunk.
     */
    private const val DOWN_SWEEP_MS = 5_000L
    /**
     * How long runLoop blocks on an empty queue before the worker thread ends.
     */
    private const val WORKER_IDLE_MS = 60_000L

    /**
     * settle and failImmediately post every Hub upload callback here, and sweep also runs on this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by attach and read from the worker and the frame path, hence volatile; without it runJob
     * fails the job and onFileMsg drops the frame.
     */
    @Volatile private var appContext: Context? = null

    /** inbox 与 sweep 线程共同触碰 → ConcurrentHashMap。 */
    private val downs = ConcurrentHashMap<String, Down>()

    /**
     * 串行上传队列。未开跑的 [Job] 可直接从队列移除；一旦出队成为 [current]，
     * 取消只能置 cancelled 位，由传输循环自己看见后停手。
     */
    private val queue = LinkedBlockingDeque<Job>()

    /**
     * Written under the object's lock in ensureWorker and in runLoop's finally.
     */
    @Volatile private var worker: Thread? = null

    /** 当前在跑的那一个，只在 runLoop 的 finally 中置空。 */
    @Volatile private var current: Job? = null

    /** 接收超时巡检是否已在运行，按需启动。 */
    @Volatile private var sweeping = false

    /**
     * Runs on the main looper and copies the values first, because failDown removes entries from
     * downs during the loop.
     */
    private val sweep = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            for (d in downs.values.toList()) {
                if (isStalled(d.touchedMs, now)) {
                    failDown(d, "下载中断（${DOWN_STALL_MS / 1000}s 未收到分片），请让对方重发")
                }
            }
            // Stops rescheduling once no download remains and clears sweeping, so the next
            // file.msg restarts the chain through ensureSweeping.
            if (downs.isEmpty()) sweeping = false else main.postDelayed(this, DOWN_SWEEP_MS)
        }
    }

    /**
     * 一次附件上传任务。[cancelled]/[reason] 可由任意线程写入，worker 轮询读。
     */
    class Job(val msgId: String, val att: Attachment) {
        /**
         * sha256Of, the chunk loop and await check this flag; once it is set, the running job
         * throws or returns at its next check.
         */
        @Volatile var cancelled = false
        @Volatile var reason: String? = null
        /**
         * Filled from file.put.ready; until then await accepts a reply without comparing
         * upload_id.
         */
        @Volatile var uploadId: String? = null
    }

    fun attach(context: Context) {
        // Keeps the application context rather than the caller's, because this object outlives any
        // single screen.
        appContext = context.applicationContext
    }

    // =========================================================================
    // 上传（串行）
    // =========================================================================

    /**
     * 把附件排进上传队列。返回 false 时已在 main 线程回调 onUploadFailed。
     */
    fun submit(msgId: String, att: Attachment): Boolean {
        // The checks run in order and only the first failure is reported, e.g. an attachment with
        // no uri on an offline link reports the missing source, not the connection.
        if (att.uri == null) {
            failImmediately(msgId, att, "附件没有本地来源")
            return false
        }
        val err = when {
            !Link.isOnline() -> "未连接"
            !Link.supportsV2() -> "服务端不支持附件（需要 LMP v2）"
            !Link.isEncrypted() -> "连接尚未完成端到端加密"
            else -> null
        }
        if (err != null) {
            failImmediately(msgId, att, err)
            return false
        }
        // addLast keeps submission order, and ensureWorker starts a thread only if none is alive.
        queue.addLast(Job(msgId, att))
        ensureWorker()
        return true
    }

    /** 不经过传输线程，直接在 main 线程回调失败。 */
    private fun failImmediately(msgId: String, att: Attachment, reason: String) {
        main.post { Hub.onUploadFailed(msgId, att.id, reason) }
    }

    @Synchronized
    private fun ensureWorker() {
        // A live worker takes the new job from queue by itself.
        if (worker?.isAlive == true) return
        val t = Thread({ runLoop() }, "loomi-upload")
        // Daemon, so this thread never keeps the JVM from exiting.
        t.isDaemon = true
        t.start()
        worker = t
    }

    /** 串行上传器：空闲 [WORKER_IDLE_MS] 后退出，由 [ensureWorker] 按需重启。 */
    private fun runLoop() {
        try {
            while (true) {
                val job = try {
                    // A null after WORKER_IDLE_MS on an empty queue ends the loop, and the finally
                    // then clears worker.
                    queue.poll(WORKER_IDLE_MS, TimeUnit.MILLISECONDS) ?: return
                } catch (_: InterruptedException) { return }
                // A job already cancelled when dequeued is reported through settle without opening
                // the file.
                if (job.cancelled) { settle(job, job.reason ?: "已取消"); continue }
                current = job
                // Clearing inbox after every job drops late replies, so they cannot satisfy the
                // next job's await.
                try { runJob(job) } finally { current = null; inbox.clear() }
            }
        } finally {
            synchronized(this) { worker = null }
            // A job submitted while this worker was ending found it still alive and started none.
            if (queue.isNotEmpty()) ensureWorker()
        }
    }

    private fun runJob(job: Job) {
        val ctx = appContext ?: run { settle(job, "应用上下文未就绪"); return }
        try {
            val uri = Uri.parse(job.att.uri)
            val meta = queryMeta(ctx, uri)
            val name = sanitizeName(meta.first ?: job.att.name)
            // queryMeta gives -1 when the provider reports no size, so the attachment's own size
            // is used instead; a size of 0 still uploads, but progress stays at 0.
            val size = if (meta.second > 0L) meta.second else job.att.size
            // The size check comes before hashing, so no bytes are read for an oversized file.
            if (size > MAX_FILE_BYTES) throw UploadFailure("too_large", "超过 64 MiB 上限")
            val mime = job.att.mime.ifEmpty { guessMime(name) }

            Hub.onUploadProgress(job.msgId, job.att.id, 0f)
            // The whole stream is read here for the digest and then opened again below for the
            // chunks, because file.put.begin must already carry sha256.
            val sha256 = sha256Of(ctx, uri, job)

            val begin = JSONObject().apply {
                put("name", name); put("size", size); put("sha256", sha256)
                put("mime", mime); put("kind", if (job.att.isImage) "image" else "file")
            }
            if (!Link.sendV2("file.put.begin", begin)) throw UploadFailure("offline", "连接不可用")
            // A file.error reply also ends the wait, so the server can refuse the upload before
            // any chunk is sent.
            val ready = await(job, READY_TIMEOUT_MS, setOf("file.put.ready", "file.error"))
                ?: throw UploadFailure("timeout", "服务端没有回 file.put.ready")
            if (ready.type == "file.error") throw uploadError(ready)
            val uploadId = ready.str("upload_id").ifEmpty { throw UploadFailure("bad_ready", "file.put.ready 缺 upload_id") }
            job.uploadId = uploadId
            // 服务端给出的 chunk_size 不在 1024..MAX_RECV_CHUNK 内时用默认值
            val chunkSize = ready.int("chunk_size").takeIf { it in 1024..MAX_RECV_CHUNK } ?: CHUNK_SIZE

            // Each chunk is base64-encoded into its own frame, and seq numbers them from 0.
            openStream(ctx, uri).use { input ->
                // 逐片读取并发送，缓冲区只分配一次
                val buf = ByteArray(chunkSize)
                var seq = 0; var sent = 0L
                while (true) {
                    if (job.cancelled) throw UploadFailure("cancelled", job.reason ?: "已取消")
                    // readFully returns less than chunkSize only at end of stream, so 600_000
                    // bytes at 262_144 go out as seq 0, 1 and 2, with the last holding 75_712
                    // bytes.
                    val n = readFully(input, buf); if (n <= 0) break
                    val frame = JSONObject().apply {
                        put("upload_id", uploadId); put("seq", seq)
                        // buf is refilled on the next read, so the frame gets its own copy,
                        // trimmed to n for the short last chunk.
                        put("data", LmpCrypto.b64(if (n == buf.size) buf.copyOf() else buf.copyOf(n)))
                    }
                    if (!Link.sendV2("file.put.chunk", frame)) throw UploadFailure("offline", "连接断开，上传中止")
                    // Progress is sent divided by size, so 262_144 bytes of 600_000 reports about
                    // 0.437.
                    sent += n
                    seq++
                    Hub.onUploadProgress(job.msgId, job.att.id, if (size > 0) sent.toFloat() / size else 0f)
                }
            }

            // Sent only after the loop reaches end of stream; the server's verdict comes back in
            // file.put.done.
            val end = JSONObject().put("upload_id", uploadId)
            if (!Link.sendV2("file.put.end", end)) throw UploadFailure("offline", "连接断开，上传中止")
            val done = await(job, DONE_TIMEOUT_MS, setOf("file.put.done", "file.error"))
                ?: throw UploadFailure("timeout", "服务端没有回 file.put.done")
            if (done.type == "file.error") throw uploadError(done)
            val fileId = done.str("file_id").ifEmpty { throw UploadFailure("bad_done", "file.put.done 缺 file_id") }
            // 服务端回了 sha256 时与本机结果比对
            val serverSha = done.str("sha256")
            if (serverSha.isNotEmpty() && !serverSha.equals(sha256, ignoreCase = true))
                throw UploadFailure("sha_mismatch", "服务端校验的 sha256 与本机不一致")
            // Success is reported only through settle with a fileId, and an empty path is passed
            // on as null.
            settle(job, null, fileId, done.str("path").ifEmpty { null })
        } catch (e: UploadFailure) {
            // The failure's detail is shown, or its code when the detail is empty, as with a
            // file.error frame that lacks detail.
            settle(job, e.detail.ifEmpty { e.code })
        } catch (t: Throwable) {
            // Any other error, such as an IOException while reading, also ends as a failure
            // callback instead of ending the worker.
            Log.w(TAG, "upload failed: ${t.javaClass.simpleName} ${t.message}")
            settle(job, t.message ?: t.javaClass.simpleName)
        }
    }

    /** error 为 null 且有 fileId 即成功，否则回调失败。 */
    private fun settle(job: Job, error: String?, fileId: String? = null, path: String? = null) {
        // Posting keeps every Hub upload callback on the main thread, whichever thread settles the
        // job.
        main.post {
            if (error == null && fileId != null) Hub.onUploadDone(job.msgId, job.att.id, fileId, path)
            else Hub.onUploadFailed(job.msgId, job.att.id, error ?: "上传失败")
        }
    }

    /**
     * A missing code becomes file_error; the detail may be empty, and runJob's catch then shows
     * the code.
     */
    private fun uploadError(f: Frame): UploadFailure =
        UploadFailure(f.str("code").ifEmpty { "file_error" }, f.str("detail"))

    /** 等待指定类型的帧；带 upload_id 且与本 Job 不符的帧被跳过。 */
    private fun await(job: Job, timeoutMs: Long, types: Set<String>): Frame? {
        // The deadline is fixed once, so skipped frames do not extend the wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!job.cancelled) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val f = try {
                inbox.poll(left, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) { return null } ?: return null
            // A frame of any other type is taken from inbox and discarded, e.g. a stray
            // file.put.done that arrives while waiting for ready.
            if (f.type !in types) continue
            val uid = f.str("upload_id"); val mine = job.uploadId
            // A frame without upload_id is accepted, and so is every frame that arrives before
            // uploadId is known.
            if (mine != null && uid.isNotEmpty() && uid != mine) continue
            return f
        }
        return null
    }

    /** 由 [onFrame] 转交给上传 worker 的 file.put.* / file.error 帧。 */
    private val inbox = LinkedBlockingQueue<Frame>()

    /** 取消某条消息的全部上传。排队中的按 notifyHub 回调失败，正在传的由传输循环自行收尾。 */
    fun cancel(msgId: String, reason: String, notifyHub: Boolean = true) {
        // The lock makes the queue scan and the read of current one step with respect to
        // cancelAttachment and abortAll.
        val jobs = synchronized(this) {
            val queued = queue.filter { it.msgId == msgId }
            for (j in queued) queue.remove(j)
            val cur = current?.takeIf { it.msgId == msgId }
            // The running job is flagged but stays in its loop until it next checks cancelled, and
            // it then settles itself.
            val all = queued + listOfNotNull(cur)
            for (j in all) { j.cancelled = true; j.reason = reason }
            queued
        }
        if (notifyHub) {
            // The running job is skipped here because runJob reports its own failure.
            for (j in jobs) Hub.onUploadFailed(j.msgId, j.att.id, reason)
        }
    }

    /** 用户撤下单个附件的上传。 */
    fun cancelAttachment(msgId: String, attId: String) {
        synchronized(this) {
            // Queued matches are removed and flagged with no Hub callback from this method; a
            // running match is only flagged.
            val queued = queue.filter { it.msgId == msgId && it.att.id == attId }
            for (job in queued) {
                queue.remove(job)
                job.cancelled = true
                job.reason = "已移除"
            }
            val job = current?.takeIf { it.msgId == msgId && it.att.id == attId } ?: return
            job.cancelled = true
            job.reason = "已移除"
        }
    }

    /** 一次性清空上传队列与在途下载。已 cancelled 的当前 job 不重复回调。 */
    fun abortAll(reason: String) {
        val settled = synchronized(this) {
            val toCancel = mutableListOf<Job>()
            // Drains the queue with poll until it returns null.
            while (true) toCancel += queue.poll() ?: break
            // A current job that is already cancelled keeps its first reason.
            val cur = current?.takeIf { !it.cancelled }
            for (j in toCancel) { j.cancelled = true; j.reason = reason }
            cur?.let { it.cancelled = true; it.reason = reason }
            // Drops any replies still waiting for the running job.
            inbox.clear()
            toCancel
        }
        // The running job is left to runJob, which reports its own failure.
        for (j in settled) Hub.onUploadFailed(j.msgId, j.att.id, reason)
        // 接收侧在途件
        for (id in downs.keys.toList()) {
            val d = downs.remove(id) ?: continue
            closeQuietly(d); runCatching { d.tmp.delete() }
            Hub.onDownloadFailed(id, reason)
        }
    }

    /**
     * The test is strictly greater: with touchedMs 1_000, a now of 46_000 is not stalled and
     * 46_001 is.
     */
    fun isStalled(touchedMs: Long, nowMs: Long, limitMs: Long = DOWN_STALL_MS): Boolean =
        nowMs - touchedMs > limitMs

    private fun ensureSweeping() {
        // Only one sweep chain is scheduled at a time, and sweep itself clears the flag once downs
        // is empty.
        if (sweeping) return
        sweeping = true
        main.postDelayed(sweep, DOWN_SWEEP_MS)
    }

    // =========================================================================
    // 下载（接收）
    // =========================================================================

    /** 按帧类型分发：下载帧直接处理，上传回应帧转交 worker。 */
    @Throws(NoSuchAlgorithmException::class)
    fun onFrame(f: Frame) {
        // file.put.* replies and file.error go to inbox for the worker's await; download frames
        // are handled on the caller's thread.
        when (f.type) {
            "file.msg" -> onFileMsg(f)
            "file.chunk" -> onFileChunk(f)
            "file.end" -> onFileEnd(f)
            "file.put.chunk", "file.put.ready", "file.put.done", "file.error" -> inbox.offer(f)
            else -> Unit  // 其他类型忽略
        }
    }

    /**
     * The Down constructor looks up the SHA-256 digest, which is why this method declares
     * NoSuchAlgorithmException.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun onFileMsg(f: Frame) {
        val fileId = f.str("file_id")
        if (fileId.isEmpty()) return
        val ctx = appContext ?: return
        // A repeated file.msg for a download already in progress is ignored, and the open temp
        // file is kept.
        if (downs.containsKey(fileId)) return
        val name = sanitizeName(f.str("name")); val mime = f.str("mime")
        val size = f.long("size")
        // A size of 0 or less is accepted; a declared size over the cap is refused here, and an
        // undeclared one once its chunks pass the cap.
        if (size > MAX_FILE_BYTES) { Hub.onDownloadFailed(fileId, "文件超过 64 MiB 上限"); return }
        val dir = attachmentsDir(ctx).apply { mkdirs() }
        // file_id 来自对端，清洗后再拼临时文件名，防止写出收件目录
        val down = Down(fileId, name, mime, size, f.str("sha256"), File(dir, ".tmp_" + sanitizeName(fileId)))
        try {
            // The temp file is opened before the download is registered, so every entry in downs
            // has a stream until it is closed.
            down.out = BufferedOutputStream(FileOutputStream(down.tmp))
        } catch (e: Exception) { Hub.onDownloadFailed(fileId, "无法写入收件目录：${e.message}"); return }
        downs[fileId] = down
        ensureSweeping()
        // A kind sent in the frame wins; otherwise image/png gives image and anything else gives
        // file.
        val kind = f.str("kind").ifEmpty { if (mime.startsWith("image/")) "image" else "file" }
        Hub.onIncomingFile(fileId, name, mime, size, kind, f.str("caption"), f.ts)
    }

    private fun onFileChunk(f: Frame) {
        // Chunks for unknown or finished file_ids are dropped.
        val d = downs[f.str("file_id")] ?: return
        val seq = f.int("seq")
        // A single out-of-order chunk ends the whole download, since there is no reordering or
        // retry.
        if (seq != d.seq) { failDown(d, "分片乱序（期望 ${d.seq}，收到 $seq）"); return }
        val data = try { LmpCrypto.unb64(f.str("data")) } catch (e: Exception) {
            failDown(d, "分片 base64 解析失败"); return
        }
        if (data.size > MAX_RECV_CHUNK) { failDown(d, "分片过大"); return }
        // For example, with 100 bytes declared and 80 received, a 30-byte chunk fails because 110
        // > 100; a declared size of 0 skips this bound, but not the 64 MiB cap.
        if (d.size > 0 && d.received + data.size > d.size) { failDown(d, "超出声明大小"); return }
        if (d.received + data.size > MAX_FILE_BYTES) { failDown(d, "文件超过 64 MiB 上限"); return }
        // Each chunk is written and flushed before it is hashed, so a write failure ends the
        // download before the digest counts those bytes.
        try { d.out?.write(data); d.out?.flush() } catch (e: Exception) {
            failDown(d, "写盘失败：${e.message}"); return
        }
        d.digest.update(data)
        // touchedMs moves only when a chunk is accepted, and that is the time sweep measures from.
        d.received += data.size; d.touchedMs = System.currentTimeMillis(); d.seq++
        Hub.onDownloadProgress(d.fileId, d.received, d.size)
    }

    private fun onFileEnd(f: Frame) {
        // Removing the entry first means later chunks for this file_id are ignored.
        val d = downs.remove(f.str("file_id")) ?: return
        closeQuietly(d)
        // file.end 上带 sha256 时以它为准，缺省时用 file.msg 的；都为空则不校验
        val expect = f.str("sha256").ifEmpty { d.sha256 }
        // The digest covers exactly the bytes that onFileChunk wrote to the temp file.
        val actual = LmpCrypto.hex(d.digest.digest())
        if (expect.isNotEmpty() && !expect.equals(actual, ignoreCase = true)) {
            d.tmp.delete(); Hub.onDownloadFailed(d.fileId, "sha256 校验失败")
            return
        }
        // 最终名带 file_id 前缀，同名件不撞名
        val dest = File(d.tmp.parentFile, sanitizeName("${d.fileId}-${d.name}"))
        // An earlier file with the same final name is replaced.
        if (dest.exists()) dest.delete()
        if (!d.tmp.renameTo(dest)) {
            d.tmp.delete(); Hub.onDownloadFailed(d.fileId, "落盘失败"); return
        }
        Hub.onDownloadDone(d.fileId, dest.absolutePath)
    }

    private fun failDown(d: Down, reason: String) {
        // Removing the entry from downs stops further chunk handling and sweep checks for it.
        downs.remove(d.fileId); closeQuietly(d)
        runCatching { d.tmp.delete() }
        Hub.onDownloadFailed(d.fileId, reason)
    }

    private fun closeQuietly(d: Down) {
        // Close errors are swallowed, and out is set to null, so a second call does nothing.
        try { d.out?.flush(); d.out?.close() } catch (_: Exception) {}
        d.out = null
    }

    /** 接收侧在途下载。 */
    private class Down @Throws(NoSuchAlgorithmException::class) constructor(
        val fileId: String, val name: String, val mime: String, val size: Long, val sha256: String, val tmp: File
    ) {
        /**
         * One digest per download, fed chunk by chunk in onFileChunk.
         */
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
        var out: OutputStream? = null
        var received = 0L
        /**
         * The next expected seq; it starts at 0 to match the sender's first chunk.
         */
        var seq = 0
        /**
         * Written by onFileChunk and read by sweep on the main looper, hence volatile.
         */
        @Volatile var touchedMs: Long = System.currentTimeMillis()
    }

    // =========================================================================
    // 附件目录 + 工具
    // =========================================================================

    /** 收件目录。 */
    fun attachmentsDir(context: Context): File = File(context.filesDir, "attachments")

    /**
     * 安全文件名：只取最后一段（抹路径），再抹控制字符与 `..`、限长 120，空名退 "file"。
     */
    fun sanitizeName(raw: String?): String {
        // Example: "C:\tmp\../a..b.txt" becomes "C:/tmp/../a..b.txt", keeps only "a..b.txt", and
        // ends as "a_b.txt".
        val base = (raw ?: "").replace('\\', '/').substringAfterLast('/')
            .filter { it.code >= 0x20 && it.code != 0x7f }
        var noDots = base
        // The replacement repeats until no ".." remains; "..." becomes "_." in a single pass.
        while (noDots.contains("..")) noDots = noDots.replace("..", "_")
        // Leading dots are stripped, so no result starts with a dot, as the .tmp_ prefix of temp
        // files does.
        val cleaned = noDots.trim().trimStart('.').take(120)
        // null, "/" and "." all clean to an empty string and become "file".
        return cleaned.ifEmpty { "file" }
    }

    /**
     * Only the last extension counts, case-insensitively: "Photo.JPG" gives image/jpeg, while
     * "a.tar.gz" and names without a dot give application/octet-stream.
     */
    fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
        "webp" -> "image/webp"; "heic" -> "image/heic"; "bmp" -> "image/bmp"
        "pdf" -> "application/pdf"; "json" -> "application/json"
        "txt", "log", "md" -> "text/plain"; "zip" -> "application/zip"
        "apk" -> "application/vnd.android.package-archive"
        else -> "application/octet-stream"
    }

    /**
     * Rounds up: 600_000 bytes at 262_144 gives 3, and a size of 0 or less gives 0.
     */
    fun chunkCount(size: Long, chunk: Int = CHUNK_SIZE): Int =
        if (size <= 0) 0 else ((size + chunk - 1) / chunk).toInt()

    private fun queryMeta(ctx: Context, uri: Uri): Pair<String?, Long> {
        // -1 marks an unknown size, which runJob replaces with the attachment's size; a failed
        // query also returns null and -1.
        var name: String? = null; var size = -1L
        try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                }
            }
        } catch (e: Exception) { Log.w(TAG, "query meta failed: ${e.message}") }
        return name to size
    }

    private fun openStream(ctx: Context, uri: Uri): InputStream =
        ctx.contentResolver.openInputStream(uri)
            ?: throw UploadFailure("io", "读不到文件内容")

    private fun sha256Of(ctx: Context, uri: Uri, job: Job): String {
        val md = MessageDigest.getInstance("SHA-256")
        openStream(ctx, uri).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                if (job.cancelled) throw UploadFailure("cancelled", job.reason ?: "已取消")
                val n = input.read(buf); if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return LmpCrypto.hex(md.digest())
    }

    /** 尽量读满 buf，返回实际读到的字节数（流结束时可能不足）。 */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var off = 0
        while (off < buf.size) {
            val r = input.read(buf, off, buf.size - off)
            // A read of 0 retries; only -1 ends the loop before the buffer is full.
            if (r < 0) break; if (r == 0) continue
            off += r
        }
        return off
    }

    /**
     * The exception message is the detail, or the code if the detail is empty.
     */
    private class UploadFailure(val code: String, val detail: String) : Exception(detail.ifEmpty { code })
}
