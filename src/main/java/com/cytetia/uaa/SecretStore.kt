/*
 * Encrypts short strings under a 256-bit AES-GCM key kept in AndroidKeyStore under a fixed alias,
 * and stores the result as a small JSON string. wrap and unwrap both get the key through
 * secretKey(), which loads it, or generates it on first use, on every call. Failures never throw
 * to callers: they return "" and set the degraded flag. A stored value with the plaintext prefix
 * still reads back, and reading it also sets degraded. One shared instance comes from get().
 */
package com.cytetia.uaa

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecretStore(context: Context) {

    companion object {
        private const val TAG = "Loomi/Secrets"
        /**
         * Keys are looked up by this alias, so a new alias would generate a fresh key, and every
         * value wrapped before would then fail its GCM check and unwrap to "".
         */
        private const val ALIAS = "loomi-secrets-v1"
        private const val TRANSFORM = "AES/GCM/NoPadding"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        // Marker prefix for values stored as plaintext. unwrap still reads them
        // back, and marks the store degraded when it does.
        const val PLAIN_PREFIX = "plain:"

        @Volatile
        private var instance: SecretStore? = null

        fun get(context: Context): SecretStore =
            instance ?: synchronized(this) {
                instance ?: SecretStore(context).also { instance = it }
            }
    }

    /** True once the Keystore key was unavailable, a wrap failed, or a plaintext
        value was read. Useful for diagnostics. */
    @Volatile
    var degraded: Boolean = false
        /**
         * The code here only ever sets this to true, so once the store is degraded it stays so for
         * the life of the shared instance.
         */
        private set

    /**
     * Encrypt [plain] under the app's Keystore AES-GCM key and return the
     * persisted JSON form `{"v":1,"iv":"<b64>","ct":"<b64 ciphertext+tag>"}`.
     *
     * Returns "" on any Keystore failure and does NOT produce a plaintext
     * fallback. Callers treat an empty wrap as "do not persist".
     */
    fun wrap(plain: String): String {
        val key = secretKey() ?: run {
            degraded = true
            return ""
        }
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORM)
            // No IV is supplied, so the provider picks a random one; it must be read from
            // cipher.iv after init, because each call differs.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // The output holds the ciphertext followed by the 16-byte GCM tag, so wrapping "abc"
            // (3 UTF-8 bytes) gives 19 bytes.
            val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            JSONObject()
                .put("v", 1)
                .put("iv", LmpCrypto.b64(cipher.iv))
                .put("ct", LmpCrypto.b64(ct))
                .toString()
        }.getOrElse {
            // Only the first warning is ever logged; later failures return "" silently.
            warn("wrap failed: ${it.javaClass.simpleName} ${it.message}")
            degraded = true
            ""  // fail closed — never write plaintext
        }
    }

    /**
     * Checks that the Keystore key is reachable; never falls back to plaintext.
     * On failure sets [degraded] and returns false.
     */
    fun ensureAvailable(): Boolean {
        // Because degraded is sticky, this returns false without retrying the Keystore, even after
        // an earlier failure of any kind.
        if (degraded) return false
        // May generate the key as a side effect when none exists yet.
        val key = secretKey()
        if (key == null) { degraded = true; return false }
        return true
    }

    /**
     * Decrypt a value produced by [wrap]. Tolerates the legacy `"plain:"`
     * form so such data still reads back.
     *
     * Returns "" on any failure (missing key, corrupt JSON, GCM auth tag
     * mismatch).
     */
    fun unwrap(stored: String): String {
        if (stored.isEmpty()) return ""
        if (stored.startsWith(PLAIN_PREFIX)) {
            degraded = true
            return stored.removePrefix(PLAIN_PREFIX)
        }
        // Anything that is neither prefixed nor JSON-shaped is returned unchanged, not treated as
        // an error.
        if (!stored.startsWith("{")) return stored  // not our format; pass through
        val key = secretKey() ?: run {
            degraded = true
            return ""
        }
        return runCatching {
            val o = JSONObject(stored)
            val iv = LmpCrypto.unb64(o.optString("iv", ""))
            val ct = LmpCrypto.unb64(o.optString("ct", ""))
            // Reject malformed material before touching the cipher.
            if (iv.size != 12 || ct.isEmpty()) return ""
            // A 128-bit tag and a 12-byte IV match what wrap's provider-chosen GCM parameters
            // produce; a wrong key or an altered iv or ct makes doFinal throw, and that is caught
            // below.
            val cipher = Cipher.getInstance(TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        }.getOrElse {
            // Only the exception class is logged here, never a message that might echo stored
            // data.
            warn("unwrap failed: ${it.javaClass.simpleName}")
            ""
        }
    }

    /**
     * A shape test only: it neither parses nor decrypts, so malformed JSON still counts as
     * wrapped.
     */
    fun isWrapped(stored: String): Boolean =
        stored.startsWith("{") && !stored.startsWith(PLAIN_PREFIX)

    // ---- Internals -----------------------------------------------------

    private fun secretKey(): SecretKey? = try {
        // AndroidKeyStore must be loaded with null before entries can be read.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An entry missing under the alias, or one that is not a secret-key entry, leads to
        // generating a new key under the same alias.
        val entry = ks.getEntry(ALIAS, null) as? KeyStore.SecretKeyEntry
        entry?.secretKey ?: generate()
    } catch (t: Throwable) {
        warn("keystore unavailable: ${t.javaClass.simpleName} ${t.message}")
        null
    }

    private fun generate(): SecretKey {
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .build()
        // Keystore generation persists the key under the alias, so the next secretKey() call finds
        // it instead of generating again.
        gen.init(spec)
        return gen.generateKey()
    }

    // Log only the first failure so we never spam logcat.
    @Volatile private var warned = false
    /**
     * The flag is set before logging, so only one message appears even if several failures happen
     * in a row.
     */
    private fun warn(msg: String) {
        if (warned) return
        warned = true
        Log.w(TAG, msg)
    }
}
