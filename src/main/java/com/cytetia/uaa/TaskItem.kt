/*
 * Holds one task entry as an immutable data class.
 */
package com.cytetia.uaa

/**
 * taskId and runId may be null, and summary, toolCount and unread take defaults when omitted.
 */
data class TaskItem(
    val key: String,
    val taskId: String?,
    val runId: String?,
    val title: String,
    val kind: String,
    val status: String,
    val startedAt: Double,
    val updatedAt: Double,
    val summary: String = "",
    val toolCount: Int = 0,
    val unread: Boolean = false,
)
