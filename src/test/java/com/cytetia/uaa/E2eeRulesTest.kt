/*
 * Checks the E2ee client against a gateway side that the test builds from LmpCrypto. The gateway
 * first verifies the client's v3 enroll frame against the client's own key. It then answers with a
 * fresh ephemeral key, signed with its identity over the s2c transcript. Both sides derive session
 * keys from ECDH on the two ephemerals. The gateway's EnvelopeCodec seals s2c and opens c2s, the
 * reverse of the client, so frames can cross in both directions. Each test makes a new client
 * identity.
 */
package com.cytetia.uaa

import java.security.KeyPair
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The v3 handshake rules and the envelope's sealing, replay and direction rules, client against a gateway side. */
class E2eeRulesTest {
    private val deviceId = "dev_7"
    private val gatewayKey = LmpCrypto.newKeyPair()
    private val gatewayPub = LmpCrypto.publicPointB64(gatewayKey.public as ECPublicKey)

    /** The gateway's answer to [enroll]: enc.ok plus its own codec (sending s2c, reading c2s). */
    private fun gatewayAnswer(enroll: JSONObject, signWith: KeyPair = gatewayKey): Pair<JSONObject, EnvelopeCodec> {
        val eph = enroll.getString("eph"); val sid = enroll.getString("sid")
        // The enroll's signature over the c2s transcript (device id, client ephemeral, sid) must
        // verify under the enroll's own pub before the gateway answers.
        assertTrue(LmpCrypto.verify(LmpCrypto.decodePoint(enroll.getString("pub")),
            LmpCrypto.ephTranscriptC2s(deviceId, eph, sid), LmpCrypto.unb64(enroll.getString("sig"))))
        val mine = LmpCrypto.newKeyPair()
        val mineB64 = LmpCrypto.publicPointB64(mine.public as ECPublicKey)
        // Session keys come from ECDH of a fresh gateway ephemeral with the client's, bound to the
        // device id and sid, so every handshake gets new keys.
        val keys = LmpCrypto.deriveSessionKeys(LmpCrypto.ecdhX(mine.private as ECPrivateKey, LmpCrypto.decodePoint(eph)), deviceId, sid)
        // signWith defaults to the key whose public point is sent as pub. Passing another key pair
        // gives a signature that does not match that pub.
        val sig = LmpCrypto.sign(signWith.private as ECPrivateKey, LmpCrypto.ephTranscriptS2c(deviceId, eph, mineB64, sid))
        val ok = JSONObject().put("v", 3).put("pub", gatewayPub).put("eph", mineB64).put("sid", sid)
            .put("sig", LmpCrypto.b64(sig)).put("fp", LmpCrypto.fingerprintOf(gatewayPub))
        // The codec takes the sid as raw bytes, decoded from its base64 form.
        val codec = EnvelopeCodec("s2c", "c2s").apply { adoptSession(deviceId, keys, LmpCrypto.unb64(sid)) }
        return ok to codec
    }

    private fun client() = E2ee().apply { useIdentity(LmpCrypto.newKeyPair()) }

    private fun ready(): Pair<E2ee, EnvelopeCodec> {
        val c = client()
        // With null as the third argument no fingerprint is pinned, so the first answer is
        // accepted.
        val (ok, codec) = gatewayAnswer(c.enrollFrameV3(deviceId)!!)
        assertTrue(c.onEncOkV3(ok, deviceId, null) is E2ee.V3Result.Ok)
        return c to codec
    }

    private fun gatewaySeal(codec: EnvelopeCodec, inner: (Long) -> JSONObject): JSONObject {
        // seal hands the frame number it assigns to the lambda, so the inner JSON can carry the
        // same number as _n.
        val s = codec.seal { n -> inner(n).toString().toByteArray() }
        return JSONObject().put("t", "enc").put("n", LmpCrypto.b64(s.nonce)).put("c", LmpCrypto.b64(s.ciphertext))
    }

    @Test
    fun handshakePinsNothingAtFirstUseAndSealsBothWays() {
        val (c, codec) = ready()
        // After a first-use handshake the client holds the gateway's fingerprint, is ready and
        // ephemeral, and has not marked the peer verified.
        assertEquals(LmpCrypto.fingerprintOf(gatewayPub), c.peerFingerprint)
        assertTrue(c.ready && c.ephemeral && !c.peerVerified)
        val env = c.seal(JSONObject().put("type", "session.send"))!!
        val r = codec.open(LmpCrypto.unb64(env.getString("n")), LmpCrypto.unb64(env.getString("c")))
        assertTrue(r is EnvelopeCodec.OpenedFrame.Ok)
        // The client's first c2s frame is numbered 1, and that number sits inside the sealed JSON
        // as _n.
        assertEquals(1L, JSONObject(String((r as EnvelopeCodec.OpenedFrame.Ok).plaintext)).getLong("_n"))
        val inner = c.open(gatewaySeal(codec) { n -> JSONObject().put("type", "run.delta").put("_n", n) })!!
        assertEquals("run.delta", inner.getString("type"))
    }

    @Test
    fun handshakeRejectsAnotherPinnedKeyABadSignatureAndAnotherSid() {
        val pinned = client()
        val (ok, _) = gatewayAnswer(pinned.enrollFrameV3(deviceId)!!)
        // A pinned fingerprint that differs from the gateway's is refused and leaves the client
        // ENROLLING.
        val mismatch = pinned.onEncOkV3(ok, deviceId, "somebody-else")
        assertTrue(mismatch is E2ee.V3Result.FingerprintMismatch)
        assertEquals(E2ee.State.ENROLLING, pinned.state)

        val forged = client()
        val (bad, _) = gatewayAnswer(forged.enrollFrameV3(deviceId)!!, signWith = LmpCrypto.newKeyPair())
        assertTrue(forged.onEncOkV3(bad, deviceId, null) is E2ee.V3Result.BadSignature)

        val swapped = client()
        val (other, _) = gatewayAnswer(swapped.enrollFrameV3(deviceId)!!)
        // A sid other than the one the client sent is reported as Malformed rather than
        // BadSignature.
        other.put("sid", LmpCrypto.b64(LmpCrypto.randomBytes(16)))
        assertTrue(swapped.onEncOkV3(other, deviceId, null) is E2ee.V3Result.Malformed)
        assertTrue(!forged.ready && !swapped.ready)
    }

    @Test
    fun replayedSkippedOwnAndMislabelledFramesAreRefused() {
        val (c, codec) = ready()
        val first = gatewaySeal(codec) { n -> JSONObject().put("_n", n) }
        c.open(first)!!
        assertNull(c.open(first)) // the same frame again
        assertEquals("enc_replay", c.lastError)

        gatewaySeal(codec) { n -> JSONObject().put("_n", n) } // seq 2 never arrives
        // Frame 3 arriving right after frame 1 is refused as not_in_sequence, so skipped numbers
        // are not tolerated.
        assertNull(c.open(gatewaySeal(codec) { n -> JSONObject().put("_n", n) }))
        assertEquals("解密失败：not_in_sequence", c.lastError)

        val (c2, codec2) = ready()
        assertNull(c2.open(c2.seal(JSONObject())!!)) // its own c2s frame, handed back
        // The client cannot open its own c2s frame, because it opens only s2c frames, so this
        // fails as a decryption error.
        assertTrue(c2.lastError.startsWith("解密失败"))
        assertNull(c2.open(gatewaySeal(codec2) { n -> JSONObject().put("_n", n + 1) })) // _n that does not match
        // A frame that decrypts but whose inner _n disagrees with the envelope's number counts as
        // a replay, not as a decryption failure.
        assertEquals("enc_replay", c2.lastError)
    }
}
