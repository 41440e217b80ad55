/*
 * String constants for Attachment.status, stored as plain strings rather than an enum.
 */
package com.cytetia.uaa

/** 附件生命周期状态，用于 [Attachment.status]。 */
object AttachmentStatus {
    const val PENDING = "pending"      // 未开始
    const val UPLOADING = "uploading"  // 正在上传
    const val DOWNLOADING = "downloading" // 正在下载
    const val READY = "ready"          // 完成
    const val FAILED = "failed"        // 失败（error 带原因）
}
