/*
 * Describes one attachment: its metadata, where its bytes live, and its transfer state.
 */
package com.cytetia.uaa

/**
 * 一个附件。
 *
 * uri：content:// Uri（手机选的原文件）。path：本地真实文件路径。
 * status 走 [AttachmentStatus]；caption 是给这个文件配的一句话。
 */
data class Attachment(
    val id: String,                              // 本地 id
    val name: String,
    val mime: String,
    val size: Long,
    val kind: String,                            // "image" | "file"
    val uri: String? = null,                     // content:// Uri string
    val path: String? = null,                    // 本地真实路径
    val fileId: String? = null,
    val status: String = AttachmentStatus.PENDING,
    val progress: Float = 0f,
    val error: String? = null,
    val caption: String = "",
) {
    /**
     * A "file" kind still counts as an image when its MIME starts with image/.
     */
    val isImage: Boolean get() = kind == "image" || mime.startsWith("image/")
}
