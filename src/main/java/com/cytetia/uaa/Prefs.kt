/*
 * Stores pairing settings, the sync cursor and end-to-end-encryption key material in a private
 * SharedPreferences file. Secrets such as the credential and the device private key only pass
 * through SecretStore, and only Keystore-wrapped forms are ever written. Plain settings are read
 * and written directly, with an empty string, 0 or a fixed boolean meaning unset. Reading the
 * credential first runs a one-time migration of a legacy plaintext value. e2eeKeyPair() lazily
 * creates the device keypair and clears the server point whenever it makes a new one, and forget()
 * wipes pairing and key state in a single edit.
 */
package com.cytetia.uaa

import android.content.Context
import android.content.SharedPreferences
import java.security.KeyPair
import java.security.interfaces.ECPublicKey

class Prefs(context: Context) {

    companion object {
        private const val KEY_CREDENTIAL_PLAIN = "credential"      // 旧明文，仅用于迁移
        private const val KEY_CREDENTIAL_ENC = "credential_enc"    // AES-GCM 包裹后的 token
        // E2EE: this device's long-lived P-256 keypair (Keystore-wrapped private key),
        // the public point, and the server's point + fingerprint.
        private const val KEY_E2EE_PRIV = "e2ee_priv_enc"
        private const val KEY_E2EE_PUB = "e2ee_pub"
        private const val KEY_E2EE_SERVER_PUB = "e2ee_server_pub"
        private const val KEY_E2EE_SERVER_FP = "e2ee_server_fp"
        // 服务端指纹是否已被用户肉眼核对过。
        private const val KEY_E2EE_SERVER_FP_VERIFIED = "e2ee_server_fp_verified"

        @Volatile
        private var instance: Prefs? = null

        /**
         * Double-checked locking: the volatile field publishes a finished instance to other
         * threads, and the second null check inside the lock stops two threads that both saw null
         * from each building one.
         */
        fun get(context: Context): Prefs =
            instance ?: synchronized(this) {
                instance ?: Prefs(context).also { instance = it }
            }
    }

    /**
     * Holding the application context rather than the caller's means the process-wide instance
     * never keeps an Activity alive.
     */
    private val app = context.applicationContext
    private val sp: SharedPreferences =
        app.getSharedPreferences("hermes_mobile", Context.MODE_PRIVATE)
    private val secrets = SecretStore.get(app)

    /**
     * Simple settings like this one write with apply(), which updates the in-memory map at once
     * and persists to disk in the background, so a read right after a set already sees the new
     * value.
     */
    var wsUrl: String
        get() = sp.getString("ws_url", "") ?: ""
        set(v) {
            sp.edit().putString("ws_url", v).apply()
        }

    var deviceId: String
        get() = sp.getString("device_id", "") ?: ""
        set(v) {
            sp.edit().putString("device_id", v).apply()
        }

    // Stored wrapped (Keystore AES-GCM) — never a bare token. Unreadable / missing
    // Keystore ⇒ empty.
    // Legacy plaintext prefs from an older build are migrated on first read: wrapped
    // and stored encrypted, then deleted. A failed wrap never erases the old secret.
    var credential: String
        get() {
            // Runs first, so a legacy plaintext value is wrapped and moved into the encrypted key
            // before that key is read.
            migrateCredential()
            val wrapped = sp.getString(KEY_CREDENTIAL_ENC, "") ?: ""
            // unwrap yields "" on a missing Keystore key or a GCM tag mismatch, so a credential
            // that can no longer be decrypted reads as absent and isPaired becomes false.
            return if (wrapped.isEmpty()) "" else secrets.unwrap(wrapped)
        }
        set(v) {
            val wrapped = secrets.wrap(v)
            // 绝不静默降级为明文持久化。若包裹失败（Keystore 异常）或包裹
            // 结果是明文兜底（"plain:"），本次不落盘——旧的 credential_enc（若有）保持原样。
            // 仅 Keystore 真正可用的包裹才写入。
            if (wrapped.isEmpty() || wrapped.startsWith(SecretStore.PLAIN_PREFIX)) return
            // Writing the wrapped value and removing the legacy plaintext in one edit means
            // neither change is applied without the other.
            sp.edit().putString(KEY_CREDENTIAL_ENC, wrapped).remove(KEY_CREDENTIAL_PLAIN).apply()
        }

    // One-time migration of the legacy plaintext credential (pre-Keystore builds).
    private fun migrateCredential() {
        // A null default separates "never stored", which needs no work, from a stored empty
        // string, which is removed below.
        val legacy = sp.getString(KEY_CREDENTIAL_PLAIN, null) ?: return
        val already = sp.getString(KEY_CREDENTIAL_ENC, "") ?: ""
        if (legacy.isEmpty() || already.isNotEmpty()) {
            // Drop a stale/empty plaintext value without re-wrapping it.
            sp.edit().remove(KEY_CREDENTIAL_PLAIN).apply()
            return
        }
        val wrapped = secrets.wrap(legacy)
        // 只有"真正用 Keystore 包住"的结果才落盘；包裹失败或降级明文包裹（"plain:"）都
        // **不**入库、不删旧明文。下次读取时会再次尝试迁移。
        if (wrapped.isEmpty() || wrapped.startsWith(SecretStore.PLAIN_PREFIX)) return
        // commit() synchronously so the wrapped value is stored before the getter reads it.
        sp.edit().putString(KEY_CREDENTIAL_ENC, wrapped).remove(KEY_CREDENTIAL_PLAIN).commit()
    }

    /**
     * Unlike the credential, this is stored exactly as given, without wrapping; forget() clears
     * it.
     */
    var pendingToken: String
        get() = sp.getString("pending_token", "") ?: ""
        set(v) {
            sp.edit().putString("pending_token", v).apply()
        }

    var deviceName: String
        get() = sp.getString("device_name", "") ?: ""
        set(v) {
            sp.edit().putString("device_name", v).apply()
        }

    /**
     * Defaults to 0 and is reset to 0 by forget(), so a new pairing starts from the beginning.
     */
    var lastSeq: Long
        get() = sp.getLong("last_seq", 0L)
        set(v) {
            sp.edit().putLong("last_seq", v).apply()
        }

    /**
     * Defaults to true, so it is on until explicitly turned off.
     */
    var autoStart: Boolean
        get() = sp.getBoolean("auto_start", true)
        set(v) {
            sp.edit().putBoolean("auto_start", v).apply()
        }

    var silentTaskNotifications: Boolean
        get() = sp.getBoolean("silent_task_v2", false)
        set(v) {
            sp.edit().putBoolean("silent_task_v2", v).apply()
        }

    // ---- E2EE device keypair (long-lived, per device) ----

    // The private key is stored wrapped (Keystore AES-GCM) like the credential. A
    // failed wrap is never written, so the getter then returns empty rather than a
    // plaintext-backed or half-written key.
    var e2eePrivateKeyB64: String
        get() {
            // Same read path as the credential, minus the migration step; a failed unwrap gives
            // "", which makes e2eeKeyPair() generate a new pair.
            val wrapped = sp.getString(KEY_E2EE_PRIV, "") ?: ""
            return if (wrapped.isEmpty()) "" else secrets.unwrap(wrapped)
        }
        set(v) {
            // If the wrap fails, nothing is stored, so the next e2eeKeyPair() call finds no
            // private key and generates and stores yet another pair.
            val wrapped = secrets.wrap(v)
            if (wrapped.isEmpty() || wrapped.startsWith(SecretStore.PLAIN_PREFIX)) return
            sp.edit().putString(KEY_E2EE_PRIV, wrapped).apply()
        }

    /**
     * The public point is not secret and is stored unwrapped; e2eeKeyPair() needs both it and the
     * private key before it reuses a pair.
     */
    var e2eePublicB64: String
        get() = sp.getString(KEY_E2EE_PUB, "") ?: ""
        set(v) {
            sp.edit().putString(KEY_E2EE_PUB, v).apply()
        }

    var e2eeServerPubB64: String
        get() = sp.getString(KEY_E2EE_SERVER_PUB, "") ?: ""
        set(v) {
            sp.edit().putString(KEY_E2EE_SERVER_PUB, v).apply()
        }

    var e2eeServerFp: String
        get() = sp.getString(KEY_E2EE_SERVER_FP, "") ?: ""
        set(v) {
            sp.edit().putString(KEY_E2EE_SERVER_FP, v).apply()
        }

    // true = 用户已肉眼核对过服务端指纹；false(默认) = 未校对。
    var e2eeServerFpVerified: Boolean
        get() = sp.getBoolean(KEY_E2EE_SERVER_FP_VERIFIED, false)
        set(v) {
            sp.edit().putBoolean(KEY_E2EE_SERVER_FP_VERIFIED, v).apply()
        }

    // ---- Protocol negotiation ----

    // 与服务端协商到的协议版本（默认 0 = 尚未协商）。
    var negotiatedProtocol: Int
        get() = sp.getInt("negotiated_protocol", 0)
        set(v) { sp.edit().putInt("negotiated_protocol", v).apply() }

    /**
     * Serialises keypair creation: without the lock, two first-time callers could each generate a
     * different pair and overwrite each other's halves.
     */
    @Synchronized
    fun e2eeKeyPair(): KeyPair {
        val privB64 = e2eePrivateKeyB64
        val pubB64 = e2eePublicB64
        if (privB64.isNotEmpty() && pubB64.isNotEmpty()) {
            try {
                // Any exception while rebuilding the pair, such as from a truncated or
                // non-matching stored value, falls through to regeneration, and the old material
                // is overwritten.
                return LmpCrypto.keyPairFromPrivate(privB64, pubB64)
            } catch (_: Exception) {
                // Malformed material — regenerate below.
            }
        }
        // First use (or corrupt): generate a fresh keypair.
        val kp = LmpCrypto.newKeyPair()
        // The private key's standard encoded bytes are base64-encoded and then wrapped by the
        // setter below.
        e2eePrivateKeyB64 = LmpCrypto.b64(kp.private.encoded)
        e2eePublicB64 = LmpCrypto.publicPointB64(kp.public as ECPublicKey)
        // The server point is bound to a specific keypair; a new keypair invalidates it.
        e2eeServerPubB64 = ""
        return kp
    }

    /** True when url, id and credential are all present. */
    val isPaired: Boolean
        get() = wsUrl.isNotEmpty() && deviceId.isNotEmpty() && credential.isNotEmpty()

    /**
     * All removals go into one editor, so they apply together. deviceName, autoStart,
     * silentTaskNotifications and negotiatedProtocol are kept, and so is the Keystore key itself.
     */
    fun forget() {
        // Also clear pending_token + legacy plaintext credential.
        sp.edit()
            .remove("ws_url")
            .remove("device_id")
            .remove(KEY_CREDENTIAL_PLAIN)
            .remove(KEY_CREDENTIAL_ENC)
            .remove("pending_token")
            // E2EE: wipe the private key + server material. e2eeKeyPair() then
            // regenerates a fresh keypair.
            .remove(KEY_E2EE_PRIV)
            .remove(KEY_E2EE_PUB)
            .remove(KEY_E2EE_SERVER_PUB)
            .remove(KEY_E2EE_SERVER_FP)
            .remove(KEY_E2EE_SERVER_FP_VERIFIED)
            .putLong("last_seq", 0L)
            .apply()
    }
}
