/*
 * The 设置 tab: the pairing form while unpaired; the link status, diagnostics, the server fingerprint
 * and its check, system info, model balance, the silent task-notification switch and forgetting the
 * pairing once paired.
 */
package com.cytetia.uaa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cytetia.uaa.Hub
import com.cytetia.uaa.LinkState
import com.cytetia.uaa.MobileService
import com.cytetia.uaa.Prefs
import com.cytetia.uaa.RemoteBlock

/** 连接状态的中文名。 */
internal fun stateLabel(s: LinkState) = when (s) {
    LinkState.IDLE -> "未连接"
    LinkState.CONNECTING -> "连接中"
    LinkState.ONLINE -> "在线"
    LinkState.RETRYING -> "重连中"
    LinkState.FAILED -> "连接失败"
}

@Composable
fun PairingScreen(onPaired: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Prefs.get(context) }
    val link by Hub.link.collectAsState()
    val diag by Hub.diag.collectAsState()
    // Re-read on every link change (hello.ok stores the credential) and after forget.
    var forgotten by remember { mutableStateOf(0) }
    val paired = remember(link, forgotten) { prefs.isPaired }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("设置", style = MaterialTheme.typography.titleLarge)

        Section("连接状态")
        Text(listOf(stateLabel(link.state), link.detail).distinct().joinToString(" · "))
        if (link.protocol > 0) Text("协议 v${link.protocol} · " + if (link.encrypted) "已加密" else "未加密")
        if (link.securityError.isNotEmpty()) Text(link.securityError, color = MaterialTheme.colorScheme.error)

        if (!paired) {
            PairingForm(prefs, onPaired)
        } else {
            Text("设备 ID：${prefs.deviceId}")
            Text("网关：${prefs.wsUrl}")
            Text(
                "帧 ${diag.frames} · 丢弃 ${diag.dropped} · 重连 ${diag.reconnects} · 发送 ${diag.sends}（失败 ${diag.sendFailures}）" +
                    " · 上传 ${diag.uploads}（失败 ${diag.uploadFailures}）· 下载失败 ${diag.downloadFailures}",
                style = MaterialTheme.typography.bodySmall,
            )
            if (diag.lastError.isNotEmpty()) Text("最近错误：${diag.lastError}", style = MaterialTheme.typography.bodySmall)

            Section("端到端加密")
            var verified by remember { mutableStateOf(prefs.e2eeServerFpVerified) }
            val fp = link.fingerprint.ifEmpty { prefs.e2eeServerFp }
            Text("服务端指纹：" + fp.ifEmpty { "（尚未建立）" })
            Text(if (verified) "指纹已核对" else "指纹未核对：请与网关上显示的指纹逐字比对")
            if (!verified && fp.isNotEmpty()) OutlinedButton(onClick = {
                prefs.e2eeServerFpVerified = true
                verified = true
            }) { Text("我已核对指纹") }

            Section("系统信息")
            val sys by Hub.systemInfo.collectAsState()
            OutlinedButton(onClick = { Hub.requestSystemInfo() }) { Text("获取系统信息") }
            BlockState(sys)
            sys.data?.let { s ->
                Text("主机：${s.hostname} · 已运行 ${duration(s.uptimeS)}")
                Text("负载：${s.load.joinToString(" ") { num(it) }} · CPU ${s.cores ?: "?"} 核 ${num(s.cpuPct)}%")
                Text("内存：${num(s.memUsedMb)} / ${num(s.memTotalMb)} MB（${num(s.memPct)}%）· 交换 ${num(s.swapUsedMb)} / ${num(s.swapTotalMb)} MB")
                s.disks.forEach { d -> Text("磁盘 ${d.mount}：${num(d.usedGb)} / ${num(d.totalGb)} GB（${num(d.pct)}%）") }
                Text("网络：↓ ${num(s.rxBps)} B/s · ↑ ${num(s.txBps)} B/s" + (s.tempC?.let { " · 温度 ${num(it)}°C" } ?: ""))
                Text("网关：${s.gwVersion} · ${s.gwPlatform} · 已运行 ${duration(s.gwUptimeS)} · 序号 ${s.gwSeq ?: "?"}")
                Text("设备：已配对 ${s.paired ?: "?"} · 在线 ${s.online ?: "?"} ${s.deviceNames.joinToString("、")}")
            }

            Section("模型余额")
            val bal by Hub.balance.collectAsState()
            OutlinedButton(onClick = { Hub.requestBalance() }) { Text("查询余额") }
            BlockState(bal)
            bal.data?.let { b ->
                if (b.provider.isNotEmpty() || b.model.isNotEmpty()) Text("${b.provider} ${b.model}")
                b.total?.let { Text("余额：$it ${b.currency}（赠送 ${b.granted ?: "-"} · 充值 ${b.toppedUp ?: "-"}）") }
                Text(if (b.available) "可用" else "不可用")
                b.todayTokens?.let { Text("今日用量：$it tokens") }
            }
        }

        Section("通知")
        var silent by remember { mutableStateOf(prefs.silentTaskNotifications) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("任务完成时静默通知", Modifier.weight(1f))
            Switch(checked = silent, onCheckedChange = { prefs.silentTaskNotifications = it; silent = it })
        }

        if (paired) {
            HorizontalDivider()
            Button(onClick = {
                MobileService.stop(context)
                prefs.forget()
                Hub.reset()
                forgotten++
            }) { Text("忘记配对") }
        }
    }
}

@Composable
private fun PairingForm(prefs: Prefs, onPaired: () -> Unit) {
    Section("配对")
    var url by remember { mutableStateOf(prefs.wsUrl) }
    var token by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("网关地址") },
        placeholder = { Text("ws://主机:端口/ws") }, singleLine = true)
    OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("配对码") }, singleLine = true)
    if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    Button(onClick = {
        val u = url.trim(); val t = token.trim()
        error = when {
            u.isEmpty() || t.isEmpty() -> "请填写网关地址和配对码"
            !u.startsWith("ws://") && !u.startsWith("wss://") -> "网关地址必须以 ws:// 或 wss:// 开头"
            else -> ""
        }
        if (error.isEmpty()) {
            prefs.wsUrl = u
            prefs.pendingToken = t
            onPaired()
        }
    }) { Text("开始配对") }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun BlockState(b: RemoteBlock<*>) {
    if (b.loading) Text("加载中…")
    b.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

private fun num(v: Double?) = v?.let { String.format("%.1f", it) } ?: "?"

private fun duration(s: Long?) = s?.let { "${it / 86_400} 天 ${it % 86_400 / 3600} 小时 ${it % 3600 / 60} 分" } ?: "?"
