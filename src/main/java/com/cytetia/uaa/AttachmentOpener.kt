/*
 * Hands a local attachment file to other apps, to view it or to send it, through a FileProvider
 * content Uri. Both open and share follow the same steps. They check that the path is set and the
 * file exists, build the Uri, pick a MIME, then launch a chooser with read permission granted.
 * Each returns null once the launch succeeds, or a user-facing reason string on failure.
 */
package com.cytetia.uaa

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * 把本地文件交给系统去「打开 / 分享」——走 FileProvider content:// Uri。
 * 返回 null = 成功发起；返回非空 = 给用户看的原因（文件没了、没有能开它的应用…）。
 */
object AttachmentOpener {

    /**
     * The authority is the package name plus ".files", so a FileProvider must be declared with
     * exactly that authority. getUriForFile throws if the path lies outside the provider's
     * configured roots.
     */
    fun uriFor(context: Context, path: String): Uri =
        FileProvider.getUriForFile(
            context,
            context.packageName + ".files",
            File(path),
        )

    // mime 为空或是 application/octet-stream 时按文件名猜一个
    private fun effectiveMime(att: Attachment): String =
        att.mime.ifEmpty { "application/octet-stream" }
            .takeUnless { it == "application/octet-stream" }
            ?: FileTransfer.guessMime(att.name)

    /** 用系统应用打开。 */
    fun open(context: Context, att: Attachment): String? {
        val path = att.path ?: return "文件还没下载完"
        if (!File(path).exists()) return "本地文件已不存在"
        // Any exception from the Uri lookup ends the call, and its message is shown to the user.
        val uri = try { uriFor(context, path) } catch (e: Exception) {
            return "无法共享文件：${e.message}"
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, effectiveMime(att))
            // NEW_TASK lets a non-Activity context start the chooser.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(Intent.createChooser(intent, "打开附件"))
            null
        } catch (e: Exception) {
            "设备上没有能打开这种文件的应用"
        }
    }

    /** 分享给其它应用。 */
    fun share(context: Context, att: Attachment): String? {
        val path = att.path ?: return "文件还没下载完"
        if (!File(path).exists()) return "本地文件已不存在"
        val uri = try { uriFor(context, path) } catch (e: Exception) {
            return "无法共享文件：${e.message}"
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = effectiveMime(att)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(Intent.createChooser(intent, "分享附件"))
            null
        } catch (e: Exception) {
            "没有可分享的应用"
        }
    }
}
