/*
 * The 任务 tab: the task list newest first, refresh and mark-all-read, and one task's timeline with
 * resume / cancel for its run and a way to the approvals of a task that waits for one.
 */
package com.cytetia.uaa.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.cytetia.uaa.Link
import com.cytetia.uaa.TaskItem
import com.cytetia.uaa.TaskUpdatedDescending
import com.cytetia.uaa.TimelineEntry

private fun taskStatusLabel(s: String) = when (s) {
    "running" -> "进行中"
    "waiting_approval" -> "待审批"
    "completed" -> "已完成"
    "failed" -> "失败"
    "cancelled" -> "已取消"
    else -> s
}

@Composable
fun TasksScreen(initialTaskKey: String?, onOpenApprovals: () -> Unit) {
    val tasks by Hub.tasks.collectAsState()
    val timelines by Hub.timelines.collectAsState()
    var open by remember { mutableStateOf(initialTaskKey) }
    val task = tasks.find { it.key == open }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (task != null) TextButton(onClick = { open = null }) { Text("返回") }
            Text(task?.title ?: "任务", Modifier.weight(1f).padding(8.dp), style = MaterialTheme.typography.titleLarge, maxLines = 1)
            if (task == null) {
                TextButton(onClick = { Hub.requestTaskList() }) { Text("刷新") }
                TextButton(onClick = { Hub.markAllRead() }) { Text("全部已读") }
            }
        }
        if (task == null) {
            if (tasks.isEmpty()) Text("暂无任务", Modifier.padding(16.dp))
            LazyColumn(Modifier.weight(1f)) {
                items(tasks.sortedWith(TaskUpdatedDescending()), key = { it.key }) { t ->
                    TaskRow(t, onOpenApprovals) { open = t.key }
                    HorizontalDivider()
                }
            }
        } else {
            TaskDetail(task, timelines[task.key].orEmpty(), onOpenApprovals)
        }
    }
}

@Composable
private fun TaskRow(t: TaskItem, onOpenApprovals: () -> Unit, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (t.unread) Text("● ", color = MaterialTheme.colorScheme.primary)
            Text(t.title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, maxLines = 1)
            Text(taskStatusLabel(t.status), style = MaterialTheme.typography.bodySmall)
        }
        if (t.summary.isNotEmpty()) Text(t.summary, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${Hub.fmtTime(t.updatedAt)} · 工具 ${t.toolCount} 次", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            if (t.status == "waiting_approval") TextButton(onClick = onOpenApprovals) { Text("去审批") }
        }
    }
}

@Composable
private fun TaskDetail(t: TaskItem, timeline: List<TimelineEntry>, onOpenApprovals: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.padding(horizontal = 16.dp)) {
        Text("${taskStatusLabel(t.status)} · ${Hub.fmtTime(t.updatedAt)} · 工具 ${t.toolCount} 次")
        Row {
            val runId = t.runId
            if (runId != null) {
                OutlinedButton(onClick = { if (!Link.resumeRun(runId)) toast(context, "连接不可用") }) { Text("继续") }
                OutlinedButton(onClick = { if (!Link.cancelRun(runId)) toast(context, "连接不可用") }, Modifier.padding(start = 8.dp)) { Text("取消") }
            }
            if (t.status == "waiting_approval") TextButton(onClick = onOpenApprovals) { Text("去审批") }
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        items(timeline) { e ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text("${Hub.fmtTime(e.ts)} · ${e.type}" + if (e.tool.isNotEmpty()) " · ${e.tool} ${if (e.ok) "✓" else "✗"}" else "",
                    style = MaterialTheme.typography.bodySmall)
                if (e.text.isNotEmpty() && e.text != e.command) Text(e.text)
                if (e.command.isNotEmpty()) Text("$ ${e.command}")
                if (e.preview.isNotEmpty()) Text(e.preview, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
