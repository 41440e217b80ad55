package com.cytetia.uaa

/** 一张待审批卡片。 */
data class ApprovalCard(
    val id: String,
    val runId: String?,
    val taskId: String?,          // 所属任务
    val command: String,
    val description: String,
    val smartDenied: Boolean,
    val choices: List<ApprovalChoice>,
    val createdAt: Double,
    val deadlineTs: Double? = null,
    val resolved: String? = null,
    val localError: String? = null,
)
