/*
 * Handles the approval buttons built by notifyApproval. It reads the approval id and choice,
 * submits them through Link, and records the outcome on the card in Hub. The notification is
 * cancelled only when the submit was sent.
 */
package com.cytetia.uaa

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 通知快捷按钮。
 * 点「批准/拒绝」→ broadcast → 经 Link 提交审批结果。
 * **成功发出才移除通知**——发送失败则保留通知，
 * 并把"连接不可用"写进该审批卡片。
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RESOLVE) return
        // Broadcasts missing either extra are ignored, and nothing is recorded.
        val id = intent.getStringExtra("approval_id") ?: return
        val choice = intent.getStringExtra("choice") ?: return
        val sent = Link.resolveApproval(id, choice)
        // 快捷按钮的结果回写到审批卡上
        Hub.markApprovalSubmitted(id, choice, if (sent) null else "连接不可用")
        val mgr = context.getSystemService(NotificationManager::class.java)
        if (sent && mgr != null) {
            // Same id.hashCode() that notifyApproval posted under.
            mgr.cancel(id.hashCode())
        }
    }

    companion object {
        const val ACTION_RESOLVE = "com.cytetia.uaa.RESOLVE_APPROVAL"
    }
}
