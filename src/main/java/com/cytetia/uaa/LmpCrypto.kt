/*
 * Provides the end-to-end encryption building blocks: P-256 key pairs and their 65-byte point
 * encoding, ECDH, HKDF-SHA256 per-direction keys, AAD, nonce and transcript builders, ECDSA
 * signatures and AES-256-GCM seal/open. The usual flow starts with newKeyPair or
 * keyPairFromPrivate for the local key and decodePoint for the peer key, which rejects off-curve
 * points. ecdhX then gives the 32-byte shared X, deriveDirectionKeys or deriveSessionKeys turns it
 * into keys, and seal/open use those keys with an aad/aadSession value and a nonce. Both ends must
 * build every salt, info and AAD string byte-for-byte the same way, so changing any prefix or
 * separator breaks compatibility. The only shared state is one SecureRandom and the lazily
 * computed curve parameters.
 */
package com.cytetia.uaa

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 端到端加密原语层。
 *
 * P-256(secp256r1) ECDH → 共享秘密 → HKDF-SHA256 派生【分向】AES-256-GCM 密钥。AAD 绑定 did/序号/方向,
 * 防跨设备重放/方向混淆。互操作约定(两端必须逐字节一致):
 *   公钥=65字节未压缩点(0x04‖X‖Y)→Base64; ECDH X=P-256 共享 X 坐标,**规整到精确 32 字节**;
 *   direction_key=HKDF-SHA256(salt="loomi-e2e-v1|"+did, ikm=X, info=direction, 32);
 *   direction ∈ {"c2s","s2c"}; aad="loomi1|"+did+"|"+direction+"|"+n; tag=128bit(接在密文后)。
 */
object LmpCrypto {

    // ── 常量 ──
    const val CURVE = "secp256r1"
    const val DIR_C2S = "c2s"   // client → server 方向
    const val DIR_S2C = "s2c"   // server → client 方向
    private const val KDF_SALT_PREFIX = "loomi-e2e-v1|"
    // ── v2(会话化):密钥绑定 sid。
    //    salt 改 "loomi-e2e-v2|"+did+"|"+sid_b64;aad 改 "loomi2|"+did+"|"+sid_b64+"|"+方向+"|"+n。
    //    v1 原语(deriveDirectionKeys/aad)与 v2 并存。
    const val SID_LEN = 16
    /**
     * Used only by deriveSessionKeys and aadSession. Because these prefixes differ from the v1
     * ones, session keys and AAD never match v1 values for the same did.
     */
    private const val KDF_SALT_PREFIX_V3 = "loomi-e2e-v2|"
    private const val AAD_PREFIX_V3 = "loomi2|"
    const val EPH_TRANSCRIPT_C2S = "loomi-eph1|c2s|"   // 客户端会话证明转录前缀
    const val EPH_TRANSCRIPT_S2C = "loomi-eph1|s2c|"   // 服务端签名转录前缀
    /**
     * 32-byte keys select AES-256, and the 12-byte nonce matches what nonceFor produces. A 128-bit
     * tag means seal output is 16 bytes longer than the plaintext.
     */
    const val KEY_LEN = 32
    const val NONCE_LEN = 12
    const val TAG_BITS = 128
    private const val AAD_PREFIX = "loomi1|"
    private const val HEX = "0123456789abcdef"
    private const val POINT_LEN = 1 + 2 * 32   // 未压缩点 = 65 字节

    /**
     * One generator is shared by key generation, the curveParams setup, signing and randomBytes.
     */
    private val rng = SecureRandom()

    // ── P-256 域参数(仅用于接收后校验点在曲线上——防无效曲线/恶意公钥攻击)──
    private val P256_P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    /**
     * The curve coefficient a = p − 3, used only by onCurve.
     */
    private val P256_A = P256_P.subtract(BigInteger.valueOf(3))
    private val P256_B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    /**
     * Built by generating one throwaway key pair on the named curve and reading its parameters.
     * decodePoint can then build an ECPublicKeySpec without assembling the generator and order by
     * hand. This runs on the first decodePoint call.
     */
    private val curveParams: ECParameterSpec by lazy {
        val g = KeyPairGenerator.getInstance("EC")
        g.initialize(ECGenParameterSpec(CURVE), rng)
        (g.generateKeyPair().public as ECPublicKey).params
    }

    // ════════════════════════ 密钥生成 / 编解码 ════════════════════════

    fun newKeyPair(): KeyPair {
        // Each call returns a fresh, independent P-256 pair.
        val g = KeyPairGenerator.getInstance("EC")
        g.initialize(ECGenParameterSpec(CURVE), rng)
        return g.generateKeyPair()
    }

    /** ECPublicKey → 65 字节未压缩点(0x04‖X‖Y) */
    fun publicPoint(pub: ECPublicKey): ByteArray {
        // fixed32 places X exactly at bytes 1..32 and Y at 33..64, whatever length BigInteger's
        // own encoding has.
        val x = pub.w.affineX.fixed32()
        val y = pub.w.affineY.fixed32()
        return ByteArray(POINT_LEN).also {
            it[0] = 0x04; x.copyInto(it, 1); y.copyInto(it, 33)
        }
    }
    /** ECPublicKey → Base64(65 字节未压缩点) */
    fun publicPointB64(pub: ECPublicKey): String = b64(publicPoint(pub))

    /** Base64(65 字节未压缩点) → ECPublicKey(已校验点在 P-256 曲线上,否则抛错防恶意公钥) */
    fun decodePoint(b64Point: String): ECPublicKey {
        val raw = unb64(b64Point)
        // Only the 65-byte form with a 0x04 lead byte is accepted, so 33-byte compressed points
        // are rejected here.
        require(raw.size == POINT_LEN && (raw[0].toInt() and 0xff) == 0x04) { "公钥必须是 65 字节未压缩点" }
        // Signum 1 reads the bytes as unsigned, so a coordinate whose top bit is set does not
        // become negative.
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, 65))
        // Out-of-range or off-curve coordinates throw IllegalArgumentException here, before any
        // key object is created.
        require(onCurve(x, y)) { "公钥点不在 P-256 曲线上" }
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePublic(ECPublicKeySpec(ECPoint(x, y), curveParams)) as ECPublicKey
    }

    /** 把持久化的 PKCS8-DER 私钥 + 公钥 Base64(65 字节未压缩点)还原成 KeyPair */
    fun keyPairFromPrivate(privB64: String, pubB64: String): KeyPair {
        val kf = KeyFactory.getInstance("EC")
        // The private key is Base64 of PKCS8 DER. The public half goes through decodePoint, so a
        // malformed or off-curve stored point makes this throw.
        val priv = kf.generatePrivate(PKCS8EncodedKeySpec(unb64(privB64))) as ECPrivateKey
        val pub = decodePoint(pubB64)
        return KeyPair(pub, priv)
    }

    // ════════════════════════ ECDH + HKDF + 分向密钥 ════════════════════════

    /** ECDH 共享 X 坐标(secret),规整到精确 32 字节 */
    fun ecdhX(priv: ECPrivateKey, peer: ECPublicKey): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(peer, true)
        val s = ka.generateSecret()
        // 恰 32→原样;>32→取低 32 字节;<32→左补零。
        return when {
            s.size == 32 -> s
            // Example: a 33-byte secret keeps bytes 1..32.
            s.size > 32 -> s.copyOfRange(s.size - 32, s.size)
            else -> ByteArray(32).also { s.copyInto(it, 32 - s.size) }
        }
    }

    /** 纯 HKDF-SHA256 extract+expand(RFC 5869) */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // extract: PRK = HMAC(salt, IKM);salt 为空时用 32 字节零
        val prk = hmac(mac, if (salt.isEmpty()) ByteArray(32) else salt, ikm)
        // expand: T(i) = HMAC(PRK, T(i-1) ‖ info ‖ i)
        val out = ByteArray(length)
        // t starts empty, so T(1) = HMAC(PRK, info‖0x01). For length 32 the loop runs once; for 40
        // it runs twice, copying 32 bytes and then 8.
        var t = ByteArray(0); var pos = 0; var counter = 1
        while (pos < length) {
            // This re-keys with PRK every round. The extract step above left the same Mac keyed
            // with the salt, so the first round needs it too.
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t); mac.update(info); mac.update(counter.toByte())
            t = mac.doFinal()
            val n = minOf(t.size, length - pos)
            t.copyInto(out, pos, 0, n); pos += n; counter++
        }
        return out
    }

    /** 从 ECDH 共享秘密派生两把分向密钥:salt="loomi-e2e-v1|"+did,info=direction。返回 (c2s密钥, s2c密钥)。 */
    fun deriveDirectionKeys(shared: ByteArray, deviceId: String): DirectionKeys {
        // Putting did in the salt gives the same shared secret different keys per device. The
        // different info strings make the c2s and s2c keys differ.
        val salt = (KDF_SALT_PREFIX + deviceId).toByteArray(Charsets.UTF_8)
        val c2s = hkdfSha256(shared, salt, DIR_C2S.toByteArray(Charsets.UTF_8), KEY_LEN)
        val s2c = hkdfSha256(shared, salt, DIR_S2C.toByteArray(Charsets.UTF_8), KEY_LEN)
        return DirectionKeys(c2s, s2c)
    }

    /** AAD 字节 = "loomi1|"+did+"|"+direction+"|"+n,用 UTF-8 编码。 */
    fun aad(deviceId: String, dir: String, n: Long): ByteArray =
        (AAD_PREFIX + deviceId + "|" + dir + "|" + n).toByteArray(Charsets.UTF_8)

    // ════════════════════════ v2 会话原语 ════════════════════════

    /** v2 分向密钥:salt="loomi-e2e-v2|"+did+"|"+sid_b64,info=direction。 */
    fun deriveSessionKeys(shared: ByteArray, deviceId: String, sidB64: String): DirectionKeys {
        // The sid string follows did after a "|" separator, so each session id yields its own key
        // pair from the same shared secret.
        val salt = (KDF_SALT_PREFIX_V3 + deviceId + "|" + sidB64).toByteArray(Charsets.UTF_8)
        val c2s = hkdfSha256(shared, salt, DIR_C2S.toByteArray(Charsets.UTF_8), KEY_LEN)
        val s2c = hkdfSha256(shared, salt, DIR_S2C.toByteArray(Charsets.UTF_8), KEY_LEN)
        return DirectionKeys(c2s, s2c)
    }

    /** v2 AAD = "loomi2|"+did+"|"+sid_b64+"|"+direction+"|"+n(UTF-8)。 */
    fun aadSession(deviceId: String, sidB64: String, dir: String, n: Long): ByteArray =
        (AAD_PREFIX_V3 + deviceId + "|" + sidB64 + "|" + dir + "|" + n).toByteArray(Charsets.UTF_8)

    /** nonce = sid[0..7] ‖ n 的低 32 位大端(共 12 字节)—— 防跨会话 nonce 复用。 */
    fun nonceFor(sid: ByteArray, n: Long): ByteArray {
        // Only the first 8 bytes of sid are used, so a SID_LEN-sized sid contributes half its
        // bytes.
        require(sid.size >= 8) { "sid 太短" }
        val out = ByteArray(NONCE_LEN)
        sid.copyInto(out, 0, 0, 8)
        // Only the low 32 bits of n are written, big-endian. Example: n = 258 puts 00 00 01 02
        // into bytes 8..11.
        out[8] = ((n ushr 24) and 0xffL).toByte(); out[9] = ((n ushr 16) and 0xffL).toByte()
        out[10] = ((n ushr 8) and 0xffL).toByte(); out[11] = (n and 0xffL).toByte()
        return out
    }

    /** 客户端会话证明转录 literal = "loomi-eph1|c2s|"+did+"|"+eph_pub_b64+"|"+sid_b64,UTF-8。 */
    fun ephTranscriptC2s(deviceId: String, ephPubB64: String, sidB64: String): ByteArray =
        (EPH_TRANSCRIPT_C2S + deviceId + "|" + ephPubB64 + "|" + sidB64).toByteArray(Charsets.UTF_8)

    /** 服务端反向签名载荷 literal = "loomi-eph1|s2c|"+did+"|"+client_eph_pub_b64+"|"+server_eph_pub_b64+"|"+sid_b64,UTF-8。 */
    fun ephTranscriptS2c(deviceId: String, clientEphPubB64: String, serverEphPubB64: String, sidB64: String): ByteArray =
        (EPH_TRANSCRIPT_S2C + deviceId + "|" + clientEphPubB64 + "|" + serverEphPubB64 + "|" + sidB64).toByteArray(Charsets.UTF_8)
    /** ASN1 DER ECDSA P-256/SHA-256 签名。 */
    fun sign(priv: ECPrivateKey, message: ByteArray): ByteArray {
        val s = Signature.getInstance("SHA256withECDSA")
        // The ECDSA per-signature randomness comes from the shared rng. The result is DER-encoded,
        // matching what verify expects.
        s.initSign(priv, rng)
        s.update(message)
        return s.sign()
    }
    /** 验签 DER ECDSA P-256/SHA-256;任何异常都视为验签失败 */
    fun verify(pub: ECPublicKey, message: ByteArray, signature: ByteArray): Boolean = try {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initVerify(pub)
        s.update(message)
        // Returns false on a mismatch. Malformed DER or any other exception also yields false
        // through the catch.
        s.verify(signature)
    } catch (e: Exception) { false }

    /** 端到端公钥指纹(防中间人):公钥字节的 SHA-256,Base64。 */
    fun fingerprintOf(pubB64: String): String = b64(sha256(unb64(pubB64)))

    // ════════════════════════ AES-256-GCM 封装 / 开封 ════════════════════════

    /** AES-256-GCM:key=32字节, nonce=12字节, aad=字节数组。返回 密文‖16字节tag。 */
    fun seal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A nonce must not repeat under the same key. The tag is appended to the returned
        // ciphertext.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        c.updateAAD(aad)
        return c.doFinal(plain)
    }

    /** AES-256-GCM 认证解密。tag/密钥/AAD 任一不符抛异常。 */
    fun open(key: ByteArray, nonce: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The nonce and AAD bytes must equal those the sender passed to seal, and ciphertext must
        // still carry the 16-byte tag at its end.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        c.updateAAD(aad)
        return c.doFinal(ciphertext)
    }

    // ════════════════════════ 工具 ════════════════════════

    fun randomBytes(n: Int) = ByteArray(n).also { rng.nextBytes(it) }
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
    /** SHA-256 的 小写 hex */
    fun sha256Hex(data: ByteArray): String = hex(sha256(data))
    /** 字节 → 小写 hex(无分隔) */
    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        // Each byte becomes two characters, high nibble first. Example: −1 → 255 → "ff", and 10 →
        // "0a".
        for (b in bytes) { val v = b.toInt() and 0xff; sb.append(HEX[v ushr 4]); sb.append(HEX[v and 0xf]) }
        return sb.toString()
    }
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    /**
     * Whitespace is trimmed, then the standard alphabet is tried. The URL-safe alphabet is the
     * fallback; if that also fails, its IllegalArgumentException propagates to the caller.
     */
    fun unb64(s: String): ByteArray = try {
        Base64.getDecoder().decode(s.trim())
    } catch (e: IllegalArgumentException) {
        Base64.getUrlDecoder().decode(s.trim())
    }

    // 粗校验:点在 P-256 曲线上 y²=x³+ax+b (mod p)。防恶意无效公钥点攻击。
    private fun onCurve(x: BigInteger, y: BigInteger): Boolean {
        // Coordinates outside [0, p) are rejected before the equation is checked.
        if (x.signum() < 0 || y.signum() < 0 || x >= P256_P || y >= P256_P) return false
        val lhs = y.modPow(BigInteger.TWO, P256_P)
        val rhs = x.modPow(BigInteger.valueOf(3), P256_P).add(P256_A.multiply(x)).add(P256_B).mod(P256_P)
        return lhs == rhs
    }

    // BigInteger → 精确 32 字节(大端,左补零;若多于 32 取尾部,但合法坐标 <32 字节)。
    private fun BigInteger.fixed32(): ByteArray {
        // Example: a coordinate with its top bit set encodes as 33 bytes with a leading 0x00, and
        // the last 32 are kept. A 31-byte value gets one zero byte in front.
        val raw = toByteArray() // 可能带前导符号 0x00,或比 32 字节短
        val out = ByteArray(32)
        val src = if (raw.size > 32) raw.copyOfRange(raw.size - 32, raw.size) else raw
        src.copyInto(out, 32 - src.size)
        return out
    }

    /**
     * This leaves mac keyed with key, which is why the expand loop re-keys it with PRK.
     */
    private fun hmac(mac: Mac, key: ByteArray, data: ByteArray): ByteArray {
        mac.init(SecretKeySpec(key, "HmacSHA256")); return mac.doFinal(data)
    }
}
