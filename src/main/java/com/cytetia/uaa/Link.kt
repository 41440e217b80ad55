/*
 * Holds the current WsClient and turns UI actions into typed JSON frames sent through it. Each
 * call reads client once through a safe call, so with no client set, sends return false and status
 * queries report false.
 */
package com.cytetia.uaa

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 对外暴露给 UI 的协议门面。UI 通过它发送审批、会话消息与运行控制帧,
 * 由它构造协议帧后交给 [WsClient] 发送。
 */
object Link {
    /**
     * Volatile so that a client set on one thread is seen by the others; replacing or nulling it
     * redirects or disables every call.
     */
    @Volatile
    var client: WsClient? = null

    @Throws(JSONException::class)
    fun send(type: String, payload: JSONObject): Boolean =
        client?.send(type, payload) ?: false

    fun sendV2(type: String, body: JSONObject): Boolean =
        client?.sendV2(type, body) ?: false

    /**
     * request_id is built from the current time in milliseconds.
     */
    fun resolveApproval(approvalId: String, choice: String, reason: String? = null): Boolean {
        val body = JSONObject()
            .put("approval_id", approvalId)
            .put("choice", choice)
            .put("request_id", "r-${System.currentTimeMillis()}")
        // An empty or null reason is left out of the frame entirely.
        if (!reason.isNullOrEmpty()) body.put("reason", reason)
        return send("approval.resolve", body)
    }

    fun cancelRun(runId: String): Boolean =
        send("run.cancel", JSONObject().put("run_id", runId))

    /** 发送继续指令。 */
    @Throws(JSONException::class)
    fun resumeRun(runId: String): Boolean =
        send(
            "run.resume",
            JSONObject()
                .put("run_id", runId)
                .put("text", "继续")
                .put("request_id", "r-${System.currentTimeMillis()}")
        )

    /**
     * The attachments array is added only when there are attachments. A missing fileId is sent as
     * an empty string.
     */
    fun sendMessage(requestId: String, text: String, attachments: List<Attachment>): Boolean {
        val body = JSONObject().put("text", text).put("request_id", requestId)
        if (attachments.isNotEmpty()) {
            val arr = JSONArray()
            for (a in attachments) arr.put(
                JSONObject()
                    .put("file_id", a.fileId ?: "")
                    .put("name", a.name)
                    .put("mime", a.mime)
                    .put("size", a.size)
            )
            body.put("attachments", arr)
        }
        return send("session.send", body)
    }

    fun isOnline(): Boolean = client?.isOnline() ?: false

    fun supportsV2(): Boolean = client?.supportsV2() ?: false

    fun isEncrypted(): Boolean = client?.isEncrypted() ?: false

    /** 是否前向保密。 */
    fun isForwardSecret(): Boolean = client?.isForwardSecret() ?: false

    /** 对端是否已验证。 */
    fun isPeerVerified(): Boolean = client?.isPeerVerified() ?: false

    /**
     * Attachments need both the v2 protocol and encryption; if either is false, so is this.
     */
    fun supportsAttachments(): Boolean = supportsV2() && isEncrypted()
}
