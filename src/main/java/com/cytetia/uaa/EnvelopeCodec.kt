/*
 * Seals outgoing and opens incoming L3 envelope frames with one key per direction, tying each
 * frame to a sequence number through the AAD and, when a session id is set, through a nonce
 * derived from it as well. adopt or adoptSession installs the keys and zeroes the counters, and
 * forget clears all state. seal and open only work while ready is true. seal takes the next seq
 * for the send side, and open tries candidate seqs through decrypt, moving recvN forward only on
 * an Ok result. Both methods are @Synchronized so that seq allocation and counter updates never
 * interleave.
 */
package com.cytetia.uaa

/**
 * L3 信封逐包校验 / 加密 —— 纯逻辑，可脱离 WebSocket 单测。
 *
 * [adopt] 换钥时发送 / 接收计数从 0 起，seq 从 1 起连续递增。
 *
 * ### 两种模式
 *
 * - **无 session（[sid] 空）**：nonce 随机、AAD 不含会话；首包在 1..[PROBE_MAX] 内探测，
 *   之后接收要求 `seq == recvN + 1`。
 * - **有 session（[sid] ≥ 8 字节）**：确定性 nonce、AAD 绑定会话，接收要求 `seq == recvN + 1`。
 *
 * ### 重放窗（`REPLAY_WINDOW`）
 *
 * 期望的 seq 解不开时，向回探测 `recvN` 起最多 [REPLAY_WINDOW] 个 seq；命中则返回 [OpenedFrame.Replay]，
 * 不交付、不推进接收计数。
 */
class EnvelopeCodec(
    private val sendDir: String = "c2s",
    private val recvDir: String = "s2c",
    /** 会话绑定 id。≥ 8 字节时切到确定性 nonce 与会话绑定 AAD。 */
    private var sid: ByteArray = ByteArray(0),
) {
    private var deviceId: String = ""
    /**
     * Empty until adopt; ready needs both keys to be exactly 32 bytes.
     */
    private var sendKey: ByteArray = ByteArray(0)
    private var recvKey: ByteArray = ByteArray(0)
    /**
     * Last seq sealed; the next frame gets sendN + 1.
     */
    @Volatile
    private var sendN = 0L
    /**
     * Last seq accepted; 0 means nothing has been received since the last reset, which sends open
     * into the probe branch when there is no session.
     */
    @Volatile
    private var recvN = 0L

    /**
     * An empty or shorter sid keeps the random-nonce path whose AAD leaves out the session.
     */
    private val sessionBound get() = sid.size >= 8

    val ready get() = sendKey.size == LmpCrypto.KEY_LEN && recvKey.size == LmpCrypto.KEY_LEN

    /** 换钥：记下设备 id 与双向密钥（按 sendDir / recvDir 取），计数从 0 起。 */
    fun adopt(deviceId: String, keys: DirectionKeys) {
        this.deviceId = deviceId
        sendKey = if (sendDir == LmpCrypto.DIR_S2C) keys.s2c else keys.c2s
        recvKey = if (recvDir == LmpCrypto.DIR_S2C) keys.s2c else keys.c2s
        // Zeroing here makes the first sealed frame seq 1.
        sendN = 0
        recvN = 0
    }

    /** 把逐包计数清零，但**不动钥匙**。 */
    fun resetCounters() {
        // Keys and sid stay, so the next seal starts again at seq 1, and without a session open
        // goes back to probing.
        sendN = 0
        recvN = 0
    }

    /** 带会话 id 换钥：之后切到确定性 nonce + 会话绑定 AAD。 */
    fun adoptSession(deviceId: String, keys: DirectionKeys, sessionId: ByteArray) {
        // Throws before any field changes, so a short id leaves the codec untouched.
        require(sessionId.size >= 8) { "会话 id 太短" }
        sid = sessionId
        adopt(deviceId, keys)
    }

    fun forget() {
        deviceId = ""
        sendKey = ByteArray(0)
        recvKey = ByteArray(0)
        // Clearing sid means a later plain adopt runs without a session.
        sid = ByteArray(0)
        sendN = 0
        recvN = 0
    }

    /**
     * seq is the value that was passed to buildPlain; nonce and ciphertext match the two arguments
     * open takes.
     */
    data class SealedFrame(val seq: Long, val nonce: ByteArray, val ciphertext: ByteArray)

    /** 分配下一个 seq 并加密；[buildPlain] 收到该 seq 以写入明文信封。 */
    @Synchronized
    fun seal(buildPlain: (Long) -> ByteArray): SealedFrame {
        check(ready) { "envelope 未就绪" }
        /**
         * n is written to sendN only after LmpCrypto.seal returns, so an exception from buildPlain
         * or the cipher leaves the counter as it was.
         */
        val n = sendN + 1
        // 无 session：nonce 随机、AAD 不含会话（老路径）。
        // 有 session：nonce 确定性、AAD 整体换绑会话。
        val nonce = if (sessionBound) LmpCrypto.nonceFor(sid, n) else LmpCrypto.randomBytes(LmpCrypto.NONCE_LEN)
        val aadBytes = if (sessionBound)
            /**
             * The AAD carries the direction, so a frame sealed with sendDir "c2s" only opens on a
             * codec whose recvDir is "c2s".
             */
            LmpCrypto.aadSession(deviceId, LmpCrypto.b64(sid), sendDir, n)
        else
            LmpCrypto.aad(deviceId, sendDir, n)
        val ct = LmpCrypto.seal(sendKey, nonce, aadBytes, buildPlain(n))
        sendN = n
        return SealedFrame(n, nonce, ct)
    }

    sealed class OpenedFrame {
        /** 通过；已更新接收计数。 */
        data class Ok(val seq: Long, val plaintext: ByteArray) : OpenedFrame() {
            /**
             * Overridden because the generated equality would compare the ByteArray by reference.
             */
            override fun equals(other: Any?) =
                other is Ok && seq == other.seq && plaintext.contentEquals(other.plaintext)
            override fun hashCode() = 31 * seq.hashCode() + plaintext.contentHashCode()
        }

        /**
         * 期望的 seq 解不开，但按重放窗内更早的 seq 能解开：[seq] 是命中的 seq，
         * [expected] 是本应收到的下一个 seq。不交付、不推进接收计数。
         */
        data class Replay(val seq: Long, val expected: Long) : OpenedFrame()

        /** 未就绪 / 结构坏 / 解不开。 */
        data class Failed(val reason: String) : OpenedFrame()
    }

    /**
     * Never throws for bad input, because decrypt turns cipher exceptions into null and each
     * candidate seq becomes a plain pass or fail test.
     */
    @Synchronized
    fun open(nonce: ByteArray, ciphertext: ByteArray): OpenedFrame {
        if (!ready) return OpenedFrame.Failed("envelope_not_ready")
        // Rejects the frame before any decryption attempt unless the nonce is 12 bytes and the
        // ciphertext is longer than 16 bytes.
        if (nonce.size != LmpCrypto.NONCE_LEN || ciphertext.size <= 16) return OpenedFrame.Failed("malformed")

        return if (sessionBound) {
            // Only exactly recvN + 1 is delivered.
            val expected = recvN + 1
            val plain = decrypt(expected, nonce, ciphertext)
            if (plain != null) {
                recvN = expected
                OpenedFrame.Ok(expected, plain)
            } else {
                // With recvN = 40, lo = 8 and the seqs 40 down to 8 are tried; with recvN = 5 the
                // seqs 5 down to 1 are tried.
                val lo = maxOf(1L, recvN - REPLAY_WINDOW)
                // recvN is left unchanged on a hit; a seq ahead of recvN + 1 or older than the
                // window ends as Failed.
                for (n in recvN downTo lo) {
                    if (decrypt(n, nonce, ciphertext) != null)
                        return OpenedFrame.Replay(seq = n, expected = expected)
                }
                OpenedFrame.Failed("not_in_sequence")
            }
        } else if (recvN == 0L) {
            // 尚未收到任何包：从 1 起探测到 PROBE_MAX，接受首个解得开的 seq。
            for (s in 1..PROBE_MAX) {
                val plain = decrypt(s, nonce, ciphertext)
                if (plain != null) {
                    recvN = s
                    return OpenedFrame.Ok(s, plain)
                }
            }
            OpenedFrame.Failed("cannot_decrypt")
        } else {
            // Same rule for the expected next seq and the same replay scan as session mode; only
            // the failure reason differs.
            val expected = recvN + 1
            val plain = decrypt(expected, nonce, ciphertext)
            if (plain != null) {
                recvN = expected
                OpenedFrame.Ok(expected, plain)
            } else {
                val lo = maxOf(1L, recvN - REPLAY_WINDOW)
                for (n in recvN downTo lo) {
                    if (decrypt(n, nonce, ciphertext) != null)
                        return OpenedFrame.Replay(seq = n, expected = expected)
                }
                OpenedFrame.Failed("AEADBadTag")
            }
        }
    }

    /**
     * Rebuilds the AAD for seq n with recvDir in the same form seal uses with sendDir.
     */
    private fun decrypt(n: Long, nonce: ByteArray, ct: ByteArray): ByteArray? =
        try {
            val a = if (sessionBound)
                LmpCrypto.aadSession(deviceId, LmpCrypto.b64(sid), recvDir, n)
            else
                LmpCrypto.aad(deviceId, recvDir, n)
            LmpCrypto.open(recvKey, nonce, a, ct)
        } catch (e: Exception) {
            null
        }

    fun counters() = sendN to recvN

    companion object {
        /** 首包探测上限（见 [open] 无 session、尚未收包的分支）。 */
        const val PROBE_MAX = 4096L

        /** 期望 seq 解不开时向回探测的 seq 个数。 */
        const val REPLAY_WINDOW = 32L
    }
}
