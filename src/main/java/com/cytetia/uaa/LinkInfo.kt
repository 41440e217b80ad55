/*
 * An immutable connection snapshot whose defaults describe an idle, unencrypted link. online is
 * derived from state rather than stored, so the two can't disagree.
 */
package com.cytetia.uaa

/** 连接状态快照,供 UI 观察连接状态。 */
data class LinkInfo(
    val state: LinkState = LinkState.IDLE,
    val detail: String = "未连接",
    val since: Long = 0L,
    val serverName: String = "",
    val serverVersion: String = "",
    val truncated: Boolean = false,      // 大消息截断警告
    val protocol: Int = 0,                // 实际协商的协议版本
    val encrypted: Boolean = false,
    val fingerprint: String = "",
    val securityError: String = ""        // 安全失败原因(空 = 正常)
) {
    val online: Boolean get() = state == LinkState.ONLINE
}
