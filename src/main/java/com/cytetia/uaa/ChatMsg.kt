/*
 * Holds one immutable chat message; only id, role, text and ts are required, and status otherwise
 * defaults to done.
 */
package com.cytetia.uaa

data class ChatMsg(
    val id: String,
    val role: String,
    val text: String,
    val ts: Double,
    val status: String = "done",
    val runId: String? = null,
    val taskId: String? = null,
    val tool: String = "",
    val toolCount: Int = 0,
    val attachments: List<Attachment> = emptyList(),
    val requestId: String? = null,
    val error: String? = null,
)
