/*
 * Turns a picked content Uri into a PENDING Attachment using resolver metadata only, without ever
 * opening the file's bytes. Query or type lookups that throw are swallowed, leaving defaults that
 * later steps fill in.
 */
package com.cytetia.uaa

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

/** 从 content:// Uri 读出元数据成一个 [Attachment]（纯解析，不读文件正文）。 */
object AttachmentPicker {

    /**
     * 解析一个选中的 Uri。不读文件字节，只查显示名 / 大小 / MIME。
     */
    fun fromUri(context: Context, uri: Uri): Attachment {
        var name: String? = null
        var size = 0L
        var mime = ""
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // Each column is read only if present and non-null, so a provider without SIZE
                    // yields size 0.
                    if (n >= 0 && !c.isNull(n)) name = c.getString(n)
                    val s = c.getColumnIndex(OpenableColumns.SIZE)
                    if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
                }
            }
        } catch (e: Exception) {
            Log.w("Loomi/Pick", "query failed: ${e.message}")
        }
        try {
            mime = context.contentResolver.getType(uri) ?: ""
        } catch (_: Exception) {}

        // With no display name, the Uri's last path segment is sanitized instead. If the resolver
        // gave no type, the MIME is then guessed from this name.
        val safeName = FileTransfer.sanitizeName(name ?: uri.lastPathSegment)
        if (mime.isEmpty()) mime = FileTransfer.guessMime(safeName)

        return Attachment(
            id = "att_" + System.nanoTime(),
            name = safeName,
            mime = mime,
            size = size,
            kind = if (mime.startsWith("image/")) "image" else "file",
            uri = uri.toString(),
        )
    }
}
