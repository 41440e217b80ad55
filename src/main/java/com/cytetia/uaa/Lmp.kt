/*
 * Defines the string vocabulary of a JSON message protocol and builds outgoing messages in two
 * shapes: a nested envelope with type and payload, and a flat form that copies body keys to the
 * top level. The hello builder fills the handshake payload, leaving out absent optional fields,
 * then passes it to envelope. carriesEventSeq and V2_TYPES let callers sort a type string by exact
 * string match.
 */
package com.cytetia.uaa

import android.os.Build
import org.json.JSONObject

// LMP message type constants and shared message builders.
object Lmp {
    const val PROTOCOL_VERSION = 3
    const val ENVELOPE_VERSION = 1

    /**
     * These are the numbers written into a message's "v" key; v2() defaults to V3, so a flat
     * message reports version 3 unless the caller passes V2.
     */
    const val V2 = 2
    const val V3 = 3

    // ── Handshake replies ──────────────────────────────────────────────────
    const val HELLO_OK = "hello.ok"
    const val ENC_OK = "enc.ok"

    // ── Core types ─────────────────────────────────────────────────────────
    const val HELLO = "hello"
    const val PING = "ping"
    const val PONG = "pong"
    const val ACK = "ack"
    const val RUN_STARTED = "run.started"
    const val RUN_DELTA = "run.delta"
    const val RUN_INTERIM = "run.interim"
    const val RUN_COMPLETED = "run.completed"
    const val RUN_FAILED = "run.failed"

    // ── Run control and tool events ────────────────────────────────────────
    const val RUN_CANCEL = "run.cancel"
    const val RUN_PAUSE = "run.pause"
    const val RUN_RESUME = "run.resume"
    const val TOOL_STARTED = "run.tool_started"
    const val TOOL_FINISHED = "run.tool_finished"

    // ── Encryption types ───────────────────────────────────────────────────
    const val ENC = "enc"
    const val ENC_ENROLL = "enc.enroll"

    // ── System info + model balance ────────────────────────────────────────
    const val SYSTEM_INFO = "system.info"
    const val SYSTEM_INFO_RESULT = "system.info.result"
    const val MODEL_BALANCE = "model.balance"
    const val MODEL_BALANCE_RESULT = "model.balance.result"

    // ── Sync handler types ─────────────────────────────────────────────────
    const val TASK_LIST = "task.list"
    const val TASK_LIST_RESULT = "task.list.result"

    // ── Notifications and file transfer ────────────────────────────────────
    const val NOTIFICATION = "notification"
    const val FILE_MSG = "file.msg"
    const val FILE_CHUNK = "file.chunk"
    const val FILE_END = "file.end"
    const val FILE_ERROR = "file.error"
    const val FILE_PUT_BEGIN = "file.put.begin"
    const val FILE_PUT_READY = "file.put.ready"
    const val FILE_PUT_CHUNK = "file.put.chunk"
    const val FILE_PUT_END = "file.put.end"
    const val FILE_PUT_DONE = "file.put.done"

    // ── Relay handler types ────────────────────────────────────────────────
    const val SESSION_SEND = "session.send"
    const val APPROVAL_REQUIRED = "approval.required"
    const val APPROVAL_RESOLVE = "approval.resolve"
    const val APPROVAL_RESOLVED = "approval.resolved"
    const val ERROR = "error"

    // ── v2-only types ──────────────────────────────────────────────────────
    val V2_TYPES: Set<String> = setOf(
        ENC,
        ENC_ENROLL,
        ENC_OK,
        FILE_PUT_BEGIN,
        FILE_PUT_READY,
        FILE_PUT_CHUNK,
        FILE_PUT_END,
        FILE_PUT_DONE,
        FILE_ERROR,

        FILE_MSG,
        FILE_CHUNK,
        FILE_END,
        SYSTEM_INFO,
        SYSTEM_INFO_RESULT,
        MODEL_BALANCE,
        MODEL_BALANCE_RESULT,
    )

    /**
     * Only the listed types return false; every other string returns true, including unknown or
     * empty ones, so "file.chunk" gives false while "file.end" and "run.delta" give true.
     */
    fun carriesEventSeq(type: String): Boolean = when (type) {
        ACK,
        FILE_CHUNK,
        HELLO_OK,
        PING,
        PONG,
        TASK_LIST_RESULT,
        ERROR -> false
        else -> true
    }

    /** Wraps a payload as `{v:3, type:"<type>", payload:{…}}` and returns it as a JSON string. */
    fun envelope(type: String, payload: JSONObject): String {
        // The "v" key is always V3 here, whatever the type or payload.
        val m = JSONObject()
        m.put("v", V3)
        m.put("type", type)
        m.put("payload", payload)
        return m.toString()
    }

    /** Flat v2 message: `{t:"<type>", type:"<type>", v:<version>}` followed by
     * the body keys in insertion order. */
    fun v2(type: String, body: JSONObject = JSONObject(), version: Int = V3): JSONObject {
        val m = JSONObject()
        // The type goes under both "t" and "type", so a reader of either key finds it.
        m.put("t", type)
        m.put("type", type)
        m.put("v", version)
        // Body keys are copied after the header, and put replaces existing keys, so a body
        // containing "v":2 yields v 2 even when version is 3; the same holds for "t" and "type".
        val keys = body.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            m.put(k, body.get(k))
        }
        return m
    }

    /** Handshake message builder. Key order: protocol_version, token?,
     * device_id?, credential?, last_seq?, then device_info{name,model,os,app_version};
     * optional fields omitted when absent/empty. */
    fun hello(
        protocolVersion: Int,
        token: String?,
        deviceId: String?,
        credential: String?,
        lastSeq: Long?,
        model: String,
        os: String,
        appVersion: String,
    ): String {
        val payload = JSONObject().apply {
            put("protocol_version", protocolVersion)
            // isNullOrEmpty treats an empty string like null, so "" is never sent for token,
            // device_id or credential.
            if (!token.isNullOrEmpty()) put("token", token)
            if (!deviceId.isNullOrEmpty()) put("device_id", deviceId)
            if (!credential.isNullOrEmpty()) put("credential", credential)
            // Only null is checked here, so a lastSeq of 0 is still sent as "last_seq":0.
            if (lastSeq != null) put("last_seq", lastSeq)
            put("device_info", JSONObject().apply {
                // The name comes from Build.MODEL, the device's hardware model, and does not
                // depend on the model parameter.
                put("name", Build.MODEL)
                put("model", model)
                put("os", os)
                put("app_version", appVersion)
            })
        }
        // protocolVersion only appears inside the payload; passing 2 gives
        // {"v":3,"type":"hello","payload":{"protocol_version":2,…}}.
        return envelope(HELLO, payload)
    }
}
