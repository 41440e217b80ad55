/*
 * The 对话 tab: the conversation as bubbles (user, assistant, divider) with their time, status and
 * attachments; the input with send / stop; attaching files through the system picker; new session
 * and clear; the link state and a way to settings while offline.
 */
package com.cytetia.uaa.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cytetia.uaa.Attachment
import com.cytetia.uaa.AttachmentOpener
import com.cytetia.uaa.AttachmentPicker
import com.cytetia.uaa.AttachmentStatus
import com.cytetia.uaa.ChatMsg
import com.cytetia.uaa.Hub
import com.cytetia.uaa.ImageCache
import com.cytetia.uaa.Link

@Composable
fun ChatScreen(onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    val chat by Hub.chat.collectAsState()
    val link by Hub.link.collectAsState()
    val activeRun by Hub.activeRun.collectAsState()
    // Link state changes whenever the handshake or encryption does.
    val canAttach = remember(link) { Link.supportsAttachments() }
    var input by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf(listOf<Attachment>()) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
        picked = picked + uris.map { AttachmentPicker.fromUri(context, it) }
    }
    val list = rememberLazyListState()
    LaunchedEffect(chat.size) { if (chat.isNotEmpty()) list.scrollToItem(chat.size - 1) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("对话", Modifier.weight(1f).padding(8.dp), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { if (!Hub.startNewSession()) toast(context, "连接不可用") }) { Text("新会话") }
            TextButton(onClick = { Hub.chatClear() }) { Text("清空") }
        }
        if (!link.online) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${stateLabel(link.state)} · ${link.detail}", Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = onOpenSettings) { Text("去设置") }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list, contentPadding = PaddingValues(8.dp)) {
            items(chat, key = { it.id }) { Bubble(it) }
        }
        if (picked.isNotEmpty()) Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            picked.forEach { a ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (a.isImage && a.uri != null) Thumb(a.uri) { cb -> ImageCache.loadUri(context, a.uri, 160, 160, cb) }
                    Text(a.name, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { picked = picked - a }) { Text("移除") }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (canAttach) TextButton(onClick = { pick.launch(arrayOf("*/*")) }) { Text("附件") }
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("说点什么…") })
            if (activeRun != null) {
                Button(onClick = { Hub.chatCancel() }, Modifier.padding(start = 8.dp)) { Text("停止") }
            } else {
                Button(onClick = {
                    if (input.isNotBlank() || picked.isNotEmpty()) {
                        Hub.chatSend(input, picked)
                        input = ""; picked = emptyList()
                    }
                }, Modifier.padding(start = 8.dp)) { Text("发送") }
            }
        }
    }
}

@Composable
private fun Bubble(m: ChatMsg) {
    if (m.role == Hub.Role.DIVIDER) {
        Text("—— ${m.text} ${Hub.fmtClock(m.ts)} ——", Modifier.fillMaxWidth().padding(8.dp),
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        return
    }
    val mine = m.role == Hub.Role.USER
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Card(
            Modifier.widthIn(max = 300.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (m.text.isNotEmpty()) Text(m.text)
                m.attachments.forEach { AttachmentRow(m, it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${Hub.fmtClock(m.ts)} ${statusLabel(m)}", style = MaterialTheme.typography.bodySmall)
                    if (m.status == Hub.Status.FAILED && mine) TextButton(onClick = { Hub.retryMessage(m.id) }) { Text("重试") }
                }
            }
        }
    }
}

private fun statusLabel(m: ChatMsg): String = when (m.status) {
    Hub.Status.SENDING -> "发送中"
    Hub.Status.SENT -> "已送达"
    Hub.Status.FAILED -> "失败" + (m.error?.let { "：$it" } ?: "")
    Hub.Status.STREAMING -> "回答中…" + if (m.tool.isNotEmpty()) " · 工具 ${m.tool}（第 ${m.toolCount} 个）" else ""
    Hub.Status.CANCELLED -> "已停止"
    else -> ""
}

@Composable
private fun AttachmentRow(m: ChatMsg, a: Attachment) {
    val context = LocalContext.current
    Column {
        Text("📎 ${a.name} · ${(a.size + 1023) / 1024} KB")
        when (a.status) {
            AttachmentStatus.PENDING, AttachmentStatus.UPLOADING, AttachmentStatus.DOWNLOADING -> {
                Text(if (a.status == AttachmentStatus.DOWNLOADING) "下载中" else "上传中", style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(progress = { a.progress }, modifier = Modifier.fillMaxWidth())
                if (a.status != AttachmentStatus.DOWNLOADING) {
                    TextButton(onClick = { Hub.removePendingAttachment(m.id, a.id) }) { Text("移除") }
                }
            }
            AttachmentStatus.FAILED -> Text("附件失败：${a.error ?: ""}", color = MaterialTheme.colorScheme.error)
            AttachmentStatus.READY -> {
                val path = a.path
                if (a.isImage && path != null) Thumb(path) { cb -> ImageCache.load(path, 480, 480, cb) }
                if (m.role != Hub.Role.USER) Row { // the user's own uploads keep only the gateway's path
                    TextButton(onClick = { AttachmentOpener.open(context, a)?.let { toast(context, it) } }) { Text("打开") }
                    TextButton(onClick = { AttachmentOpener.share(context, a)?.let { toast(context, it) } }) { Text("分享") }
                }
            }
        }
    }
}

/** An image thumbnail, decoded off the main thread by [load]. */
@Composable
private fun Thumb(key: String, load: ((Bitmap?) -> Unit) -> Unit) {
    var bmp by remember(key) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(key) { load { bmp = it } }
    bmp?.let { Image(it.asImageBitmap(), contentDescription = "缩略图", modifier = Modifier.size(120.dp)) }
}

internal fun toast(context: Context, text: String) =
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
