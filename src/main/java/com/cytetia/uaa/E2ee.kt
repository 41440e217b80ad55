/*
 * Wraps an end-to-end encryption handshake and an envelope layer around JSON control frames. E2ee
 * holds the handshake state and builds or reads enroll/ok frames; key math goes to LmpCrypto, and
 * sealing and replay counters go to EnvelopeCodec. A caller first injects an identity with
 * useIdentity, then sends either enrollFrameV3 or enrollFrame, and passes the server's enc.ok to
 * the matching onEncOkV3 or onEncOk. Only after that can it seal and open envelopes. The private
 * flag enrollingV3 and state together decide which reply is accepted, and forget returns
 * everything to PLAIN.
 */
package com.cytetia.uaa

import java.security.KeyPair
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import org.json.JSONObject

/**
 * 端到端加密层的门面：把 [EnvelopeCodec] + 协议帧拼装收口成一个小状态机。
 *
 * 本类只做**握手状态与协议帧**，密码学在 [LmpCrypto]、加密/防重放在 [EnvelopeCodec]。
 *
 * **两版握手并存**：
 * - **v3 会话加密握手**：[enrollFrameV3] 生成一次性临时密钥 `eph` + 会话 id `sid`，用长期私钥签名，
 *   再由临时密钥 ECDH 的结果与 `sid` 派生会话密钥（敲定后临时密钥对即丢弃）。
 * - **v2 长期密钥握手**：[enrollFrame] 只发本机长期公钥，收到服务端公钥后用长期私钥 ECDH 派生方向密钥；
 *   [adoptCachedPeer] 用已知的对端公钥直接派生。
 *
 * **状态机**：
 * ```
 * PLAIN → ENROLLING →（enc.ok/敲定）→ READY
 *  任意 → forget → PLAIN
 * ```
 */
class E2ee {

    enum class State { PLAIN, ENROLLING, READY }

    /**
     * READY alone does not make encryption usable; callers check ready, which also requires the
     * codec to hold keys.
     */
    @Volatile var state: State = State.PLAIN
        private set

    /** 当前会话是否由 v3 临时密钥握手建立。 */
    @Volatile var ephemeral: Boolean = false
        private set

    /** v3 敲定时是否已与本机钉住的指纹比对通过。 */
    @Volatile var peerVerified: Boolean = false
        private set

    /** 对端公钥指纹；尚未敲定时为空。 */
    @Volatile var peerFingerprint: String = ""
        private set

    /** 最近一次握手/加密/解密失败的原因；成功敲定时清空。 */
    @Volatile var lastError: String = ""

    // —— 本机长期身份密钥对 ——
    // v3 用它签名临时公钥，v2 用它做 ECDH。
    private var own: KeyPair? = null

    /** v3 等 enc.ok 期间暂存的一次性临时密钥对与会话 id `sid`；敲定后临时密钥对即清。 */
    private var ephemeralKeyPair: KeyPair? = null
    /**
     * An empty array means there is no v3 session. enrollFrameV3 always stores 16 bytes, and
     * onEncOkV3 rejects anything shorter than 8.
     */
    private var sid: ByteArray = ByteArray(0)

    /** v3 会话 id（base64）。只由 [enrollFrameV3] 填，v2 路径为空。 */
    @Volatile var sessionIdB64: String = ""
        private set

    /** 本连接是否**发起了 v3 enroll**（[enrollFrameV3] 置位，[enrollFrame] / [forget] 清）。
     *  [onEncOkV3] 要求它为真，[onEncOk] 要求它为假。 */
    private var enrollingV3 = false

    private val codec = EnvelopeCodec()

    val ready: Boolean get() = state == State.READY && codec.ready

    /** 本机公钥点（base64）；无身份时为 null。 */
    fun ownPublicB64(): String? = own?.public?.let { LmpCrypto.publicPointB64(it as ECPublicKey) }

    /** 注入/替换本机身份密钥对。 */
    fun useIdentity(keyPair: KeyPair) {
        own = keyPair
    }

    /** 新连接接管前调用：清上次连接的错误文字；已有会话时重置计数器。 */
    fun onNewConnection() {
        lastError = ""
        if (codec.ready) {
            codec.resetCounters()
        }
    }

    /** 登出 / 重置：清会话、丢密钥，回到 PLAIN。 */
    fun forget() {
        // Because enrollingV3 is false and state is PLAIN, every later enc.ok of either version is
        // refused until a new enroll frame is built.
        codec.forget()
        state = State.PLAIN
        peerFingerprint = ""
        lastError = ""
        ephemeral = false
        peerVerified = false
        sessionIdB64 = ""
        sid = ByteArray(0)
        ephemeralKeyPair = null
        enrollingV3 = false
    }

    // ================= v3 会话加密 =================

    /**
     * 构造 v3 `enc.enroll` 出帧：生成一次性临时密钥 `eph` + 会话 id `sid`，内容 =
     * `{v:3, pub, eph, sid, sig}`，**无 fp**。`sig` 用长期私钥签 [LmpCrypto.ephTranscriptC2s]。
     * 无身份或设备 id 空返 null；生成失败返 null 并写 [lastError]。成功则置 [enrollingV3]、设 ENROLLING，
     * 等 enc.ok → [onEncOkV3]。
     */
    fun enrollFrameV3(deviceId: String): JSONObject? {
        // A missing identity returns null without writing lastError, unlike an empty device id.
        val me = own ?: return null
        if (deviceId.isEmpty()) {
            lastError = "缺少 device_id，无法做 v3 握手"; return null
        }
        return try {
            // The key pair, sid and signature are all produced before any field is written, so an
            // exception here leaves the previous handshake state untouched.
            val ephKp = LmpCrypto.newKeyPair()
            val s = LmpCrypto.randomBytes(LmpCrypto.SID_LEN)
            val ephPub = LmpCrypto.publicPointB64(ephKp.public as ECPublicKey)
            val sidB64 = LmpCrypto.b64(s)
            val sig = LmpCrypto.sign(
                me.private as ECPrivateKey,
                LmpCrypto.ephTranscriptC2s(deviceId, ephPub, sidB64),
            )
            ephemeralKeyPair = ephKp
            sid = s
            sessionIdB64 = sidB64
            state = State.ENROLLING
            enrollingV3 = true
            // The long-term public key travels with the frame so the server can check sig against
            // it; no fingerprint is sent.
            Lmp.v2("enc.enroll", JSONObject()
                .put("v", Lmp.V3)
                .put("pub", LmpCrypto.publicPointB64(me.public as ECPublicKey))
                .put("eph", ephPub)
                .put("sid", sidB64)
                .put("sig", LmpCrypto.b64(sig)))
        } catch (e: Exception) {
            lastError = "生成 v3 握手帧失败：${e.message}"
            null
        }
    }

    /** [onEncOkV3] 的结构化结果：让调用方区分「指纹与已钉的对不上」这一**疑似中间人**的敲定失败。 */
    sealed class V3Result {
        /** 敲定成功 → 已进 READY。 */
        object Ok : V3Result()
        /** 指纹与本机已钉（TOFU）的不一致 → 疑似中间人 / 身份变更；不会改写钉住的指纹。 */
        class FingerprintMismatch(val actual: String, val pinned: String) : V3Result()
        /** 服务端临时公钥签名校验失败。 */
        class BadSignature(val detail: String) : V3Result()
        /** 其他拒绝：无身份、状态不符、缺 pub/eph/sig、sid 不可用或不一致、fp 不符、派生失败等。 */
        class Malformed(val detail: String) : V3Result()
    }

    /**
     * 处理 v3 `enc.ok` 回显：要求本连接已发起 v3 enroll 且处于 ENROLLING；
     * 校验 sid 回显、服务端声明的 fp、本机钉住的指纹（TOFU），再用服务端长期公钥验临时公钥签名，
     * 最后用临时密钥 ECDH 派生会话密钥并进入 READY。
     */
    fun onEncOkV3(frame: JSONObject, deviceId: String, pinnedFingerprint: String?): V3Result {
        // Each of these early rejections returns Malformed without writing lastError or changing
        // state.
        if (own == null) return V3Result.Malformed("本机没有 E2EE 身份")
        // 本连接必须发起过 v3 enroll，否则拒。
        if (!enrollingV3) return V3Result.Malformed("当前连接没有发起 v3 握手")
        if (state != State.ENROLLING) return V3Result.Malformed("当前没有待处理的 v3 enc.enroll（state=$state）")
        val ephKp = ephemeralKeyPair ?: return V3Result.Malformed("没有临时密钥（未发过 v3 enc.enroll）")
        if (sid.size < 8) return V3Result.Malformed("缺少会话 id")
        val peerPubB64 = frame.optString("pub", "")
        val peerEphB64 = frame.optString("eph", "")
        val ackSid = frame.optString("sid", "")
        val peerSigB64 = frame.optString("sig", "")
        if (peerPubB64.isEmpty() || peerEphB64.isEmpty() || peerSigB64.isEmpty())
            return V3Result.Malformed("enc.ok 缺 pub/eph/sig")
        val sidB64 = LmpCrypto.b64(sid)
        // An empty echo skips this comparison; a non-empty one must equal the base64 of the stored
        // sid exactly.
        if (ackSid.isNotEmpty() && !constantTimeEquals(ackSid, sidB64))
            return V3Result.Malformed("会话 id 与服务端回显不一致（疑似中间人）")
        // 指纹由服务端公钥自行算出；服务端声明的 fp 只用来核对。与钉住的指纹不符时把实际指纹交回调用方。
        val actualFp = LmpCrypto.fingerprintOf(peerPubB64)
        val claimedFp = frame.optString("fp", "")
        // The claimed fingerprint is only compared when the server sends one.
        if (claimedFp.isNotEmpty() && !constantTimeEquals(claimedFp, actualFp)) {
            lastError = "enc.ok.fp 与服务端公钥不一致"; return V3Result.Malformed(lastError)
        }
        // A null or empty pin accepts any server key on first use. A mismatch returns before any
        // key work, so the state stays ENROLLING and the pin is not rewritten.
        if (!pinnedFingerprint.isNullOrEmpty() && !constantTimeEquals(actualFp, pinnedFingerprint)) {
            lastError = "服务端身份指纹与钉住的不一致"
            return V3Result.FingerprintMismatch(actual = actualFp, pinned = pinnedFingerprint)
        }
        return try {
            val peerStatic = LmpCrypto.decodePoint(peerPubB64)
            val myEphPub = LmpCrypto.publicPointB64(ephKp.public as ECPublicKey)
            // 先用服务端长期公钥验临时公钥签名（认证身份），再用服务端临时公钥做 ECDH 派生会话密钥。
            val transcript = LmpCrypto.ephTranscriptS2c(deviceId, myEphPub, peerEphB64, sidB64)
            if (!LmpCrypto.verify(peerStatic, transcript, LmpCrypto.unb64(peerSigB64)))
                // This rejection returns from inside the try, so state stays ENROLLING rather than
                // dropping to PLAIN.
                return V3Result.BadSignature("服务端临时公钥签名校验失败").also { lastError = "服务端临时公钥签名校验失败" }
            val serverEph = LmpCrypto.decodePoint(peerEphB64)
            // The shared secret comes from the two ephemeral keys, not the long-term ones;
            // long-term keys only authenticate.
            val dh = LmpCrypto.ecdhX(ephKp.private as ECPrivateKey, serverEph)
            val keys = LmpCrypto.deriveSessionKeys(dh, deviceId, sidB64)
            codec.adoptSession(deviceId, keys, sid)
            peerFingerprint = actualFp
            // This is true only when a non-empty pin existed and matched; an unpinned first use
            // leaves it false.
            peerVerified = !pinnedFingerprint.isNullOrEmpty()
            ephemeral = true
            state = State.READY
            lastError = ""
            // The ephemeral pair is discarded, and any repeated enc.ok is then rejected because
            // state is no longer ENROLLING.
            ephemeralKeyPair = null
            V3Result.Ok
        } catch (e: Exception) {
            // Any exception from decoding, verifying, ECDH or derivation drops the state to PLAIN,
            // so a retry needs a fresh enroll.
            lastError = "v3 派生会话密钥失败：${e.message}"
            state = State.PLAIN
            V3Result.Malformed(lastError)
        }
    }

    /** 常数时间字符串比较（异长直接 false），防计时侧信道。 */
    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Only the length is allowed to short-circuit. The loop ORs the XOR of every character
        // pair, so run time does not depend on where the strings first differ. For example, "ab"
        // vs "ac" gives 'b' xor 'c' = 1, so the result is false.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    // ================= 会话加密（v2 长期密钥 ECDH 模式）=================

    /**
     * v2：构造 `enc.enroll` 出帧，只带本机公钥。无身份返 null。设 ENROLLING 并清 [enrollingV3]。
     */
    fun enrollFrame(): JSONObject? {
        // Without an identity this returns null and leaves the state unchanged.
        val pub = ownPublicB64() ?: return null
        state = State.ENROLLING
        // Clearing the flag lets onEncOk accept the reply and makes onEncOkV3 reject it.
        enrollingV3 = false
        return Lmp.v2("enc.enroll", JSONObject().put("pub", pub))
    }

    /**
     * v2：把 `enc.ok` 里的**服务端公钥**与本机私钥 ECDH 派生会话密钥并就绪。本端不验指纹；
     * 算出的指纹见 [peerFingerprint]。本连接已发起 v3 握手或不在 ENROLLING 时拒收。
     */
    fun onEncOk(frame: JSONObject, deviceId: String): Boolean {
        // 本连接已发起 v3 握手时拒收 v2 样式回显。
        if (enrollingV3) {
            lastError = "本连接已发起 v3 握手，拒绝 v2 样式 enc.ok"
            return false
        }
        if (state != State.ENROLLING) {
            lastError = "当前没有待处理的 enc.enroll（state=$state）"; return false
        }
        val peerPubB64 = frame.optString("pub", "")
        if (peerPubB64.isEmpty()) {
            lastError = "enc.ok 没有服务端公钥"; return false
        }
        // Unlike v3, no pin is compared here; the fingerprint is only recorded by derive.
        return derive(peerPubB64, deviceId)
    }

    /**
     * v2：用已知的对端公钥直接派生会话密钥（跳过 enroll/ok 往返）。公钥为空返 false。返 true=已 READY。
     */
    fun adoptCachedPeer(peerPubB64: String, deviceId: String): Boolean {
        // There is no state check, so this can switch keys from any state, including READY.
        if (peerPubB64.isEmpty()) return false
        return derive(peerPubB64, deviceId)
    }

    /**
     * Shared by both v2 paths: long-term private key ECDH with the peer's static key, then
     * direction keys derived from that secret and the device id, with no sid. Failure writes
     * lastError and falls back to PLAIN.
     */
    private fun derive(peerPubB64: String, deviceId: String): Boolean {
        val me = own ?: run { lastError = "本机没有 E2EE 身份"; return false }
        if (deviceId.isEmpty()) {
            lastError = "缺少 device_id，无法派生会话密钥"; return false
        }
        return try {
            val peer = LmpCrypto.decodePoint(peerPubB64)
            val dh = LmpCrypto.ecdhX(me.private as ECPrivateKey, peer)
            codec.adopt(deviceId, LmpCrypto.deriveDirectionKeys(dh, deviceId))
            peerFingerprint = LmpCrypto.fingerprintOf(peerPubB64)
            state = State.READY
            lastError = ""
            true
        } catch (e: Exception) {
            lastError = "派生会话密钥失败：${e.message}"; state = State.PLAIN; false
        }
    }

    // ================= 加密封装 / 解密解封 =================

    /** 把内层控制帧 [inner] 封成 `enc` 信封；未 READY 或加密失败返 null。 */
    fun seal(inner: JSONObject): JSONObject? {
        if (!ready) return null
        return try {
            // The codec passes in its next counter n, and the plaintext is built around it so the
            // inner frame carries its own counter for open to check.
            val sealed = codec.seal { n ->
                // 在副本注入 _n，保持本函数无副作用（不改入参 inner）
                JSONObject(inner.toString()).put("_n", n).toString().toByteArray(Charsets.UTF_8)
            }
            // The outer frame carries the base64 nonce n, the base64 ciphertext c, and the fixed
            // version 1.
            Lmp.v2("enc", JSONObject()
                .put("n", LmpCrypto.b64(sealed.nonce))
                .put("c", LmpCrypto.b64(sealed.ciphertext))
                .put("v", Lmp.ENVELOPE_VERSION))
        } catch (e: Exception) {
            lastError = "加密失败：${e.message}"; null
        }
    }

    /** 解开一个 `enc` 信封 → 内层控制帧 JSON（已校防重放）；失败返 null 并写 [lastError]。 */
    fun open(envelope: JSONObject): JSONObject? {
        // Only the codec's readiness is checked here, not state; "enc_required" is the error code
        // left for callers.
        if (!codec.ready) { lastError = "enc_required"; return null }
        val nonce = LmpCrypto.unb64(envelope.optString("n", ""))
        val ct = LmpCrypto.unb64(envelope.optString("c", ""))
        // A missing field reads as an empty string, and any empty decoded nonce or ciphertext is
        // rejected before the codec is touched.
        if (nonce.isEmpty() || ct.isEmpty()) { lastError = "信封缺字段"; return null }
        return when (val r = codec.open(nonce, ct)) {
            is EnvelopeCodec.OpenedFrame.Ok -> {
                val inner = try {
                    JSONObject(String(r.plaintext, Charsets.UTF_8))
                } catch (e: Exception) {
                    lastError = "解密后不是合法 JSON"; return null
                }
                // 防重放：解密出来的 _n 必须与解封得到的计数一致
                if (inner.optLong("_n", -1L) != r.seq) { lastError = "enc_replay"; return null }
                inner
            }
            is EnvelopeCodec.OpenedFrame.Replay -> { lastError = "enc_replay"; null }
            is EnvelopeCodec.OpenedFrame.Failed -> { lastError = "解密失败：${r.reason}"; null }
        }
    }

    companion object {
        /**
         * 判是否加密信封：顶层 `t`（没有 `t` 时看 `type`）为 `enc`。
         */
        fun isEnvelope(o: JSONObject): Boolean =
            o.optString("t", o.optString("type", "")) == "enc"
    }
}
