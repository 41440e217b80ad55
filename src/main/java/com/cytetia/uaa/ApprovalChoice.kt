package com.cytetia.uaa

/** 审批卡片上的一个选项。 */
data class ApprovalChoice(
    val label: String,
    val choice: String,
    val style: String,
)
