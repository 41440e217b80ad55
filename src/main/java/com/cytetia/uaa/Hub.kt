/*
 * Turns inbound protocol frames into UI-visible state flows (connection info, diagnostics, task
 * list, per-run timelines, approval cards, the chat transcript and on-demand remote status), and
 * drives the outbound chat send path. onFrame first filters frames by event sequence, then
 * dispatches by type; run frames update the task list and timeline and, when chatAttachable or
 * activeRun ties them to the conversation, the assistant bubbles as well. Outbound, chatSend
 * appends a SENDING bubble, waits for attachment uploads through a Batch if needed, then dispatch
 * registers the message in pendingAcks with a timeout until onAck marks it SENT. Plain maps and
 * sets are guarded by synchronized(this), and chat persistence is a single-slot signal queue
 * drained by one background thread. attachStore must run once before saving and the quiet watchdog
 * take effect.
 */
package com.cytetia.uaa

import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object Hub {

    /**
     * After a local send, an unclaimed run or result notification may bind to the chat view for up
     * to two minutes (see lastSendWithinWindow).
     */
    private const val BIND_WINDOW_MS = 120_000L
    /**
     * Approvals and tasks keep the newest entries at the front via take; chat and timelines keep
     * the newest at the tail via takeLast.
     */
    private const val MAX_APPROVALS = 50
    private const val MAX_CHAT = 400
    private const val MAX_TASKS = 200
    private const val MAX_TIMELINE = 500
    /**
     * persistLoop sleeps this long after a signal, so a burst of streamed deltas produces one save
     * instead of many.
     */
    private const val PERSIST_DEBOUNCE_MS = 900L
    /**
     * A dispatched send still in pendingAcks after this delay is marked FAILED by onAckTimeout.
     */
    private const val SEND_TIMEOUT_MS = 20_000L
    /**
     * Consecutive stale sequenced frames needed on a socket with no fresh frame yet before lastSeq
     * is reset to zero.
     */
    private const val SEQ_REALIGN_AFTER = 8

    /**
     * Values stored in ChatMsg.role; DIVIDER rows are only inserted by startNewSession.
     */
    object Role {
        const val USER = "user"
        const val ASSISTANT = "assistant"
        const val DIVIDER = "divider"     // "new conversation" marker
    }

    /**
     * Values stored in ChatMsg.status; assistant bubbles move from STREAMING to a terminal status
     * through finalizeAssistant.
     */
    object Status {
        const val SENDING = "sending"     // user; waiting for ack
        const val SENT = "sent"           // user; ack received
        const val STREAMING = "streaming" // assistant; run in flight
        const val DONE = "done"
        const val FAILED = "failed"
        const val CANCELLED = "cancelled"
    }

    // Latest accepted event sequence. Only frame types that carry an event
    // sequence advance it.
    @Volatile
    var lastSeq: Long = 0L
        /**
         * Written only by onFrame, reset and restoreLastSeq, and restoreLastSeq can only raise it.
         */
        private set

    /** Resets the per-socket sequence counters. */
    fun onConnectionEstablished() {
        // Each socket must prove sequence continuity from scratch.
        freshSinceConnect = 0
        // A freshSinceConnect above zero blocks the realignment in onFrame for the rest of this
        // socket, whatever droppedSinceConnect reaches.
        droppedSinceConnect = 0
    }

    // ── UI-visible state ─────────────────────────────────────────────────────

    val link = MutableStateFlow(LinkInfo())
    /**
     * diag collects counters (frames, dropped, sends, ack matches, failures) plus the last error
     * string; every change goes through update, so concurrent increments are not lost.
     */
    val diag = MutableStateFlow(Diag())

    /**
     * upsertTask prepends new keys and caps the list at MAX_TASKS; onTaskList re-sorts the whole
     * list by updatedAt.
     */
    val tasks = MutableStateFlow<List<TaskItem>>(emptyList())     // newest first
    /**
     * Keyed by runKey (run id, else task id, else a fixed fallback) or by a "note_" key for
     * notifications; each list is capped at MAX_TIMELINE, dropping the oldest entries.
     */
    val timelines = MutableStateFlow<Map<String, List<TimelineEntry>>>(emptyMap())
    /**
     * Newest first; onApprovalRequired prepends and trims to MAX_APPROVALS.
     */
    val approvals = MutableStateFlow<List<ApprovalCard>>(emptyList())

    /** 会话屏消息（user/assistant/divider），按时间升序，持久化到磁盘。 */
    val chat = MutableStateFlow<List<ChatMsg>>(emptyList())

    /** 正在进行的会话 turn 的 run_id；null = 空闲。 */
    val activeRun = MutableStateFlow<String?>(null)

    /** 绑定到会话视图的 task_id。 */
    val chatTaskId = MutableStateFlow<String?>(null)

    /** 远端状态：按需拉取，各自独立的加载/错误/数据。 */
    val systemInfo = MutableStateFlow(RemoteBlock<SysInfo>())
    /**
     * Each RemoteBlock carries its own loading flag, error and data: the request functions set
     * loading, and the result handlers replace the whole block.
     */
    val balance = MutableStateFlow(RemoteBlock<Balance>())

    // ── Threading ────────────────────────────────────────────────────────────

    internal val main = Handler(Looper.getMainLooper())
    /**
     * Capacity one, so when a signal is already queued offer() simply fails, and any number of
     * persist() calls before the worker wakes collapse into one save.
     */
    private val saveSignal = ArrayBlockingQueue<Unit>(1)

    /** 每个任务最近一次活动的时间，供静默看门狗使用。 */
    internal val taskTouched = HashMap<String, Long>()   // key -> epoch ms
    /**
     * onAck adds each echoed request_id here and ignores a repeat of the same id; dispatch drops
     * an id when it sends it again, and reset empties the set.
     */
    private val ackedRequests = HashSet<String>()        // 已结清的请求 ID（重放保护）

    /** 会话 turn 最近一次活动的时间，供静默看门狗使用。 */
    @Volatile
    internal var activeTouchedMs = 0L

    // ── Chat ─────────────────────────────────────────────

    /** 挂载的持久化层；附加后非 null。 */
    @Volatile
    private var store: ChatStore? = null
    /**
     * Set once by startSaveWorker; non-null means persistLoop is running.
     */
    @Volatile
    private var saveWorker: Thread? = null
    /**
     * Appended to the millisecond timestamp in a msgId, so two sends in the same millisecond still
     * get distinct ids such as u_<ms>_0 and u_<ms>_1.
     */
    private var sendCounter = 0

    /** 带附件的消息：等各附件上传完成后再发 session.send。 */
    private val batches = HashMap<String, Batch>() // msgId -> batch
    /**
     * dispatch stores msgId under itself as both key and value; insertion order lets onAck's
     * fallback pop the oldest outstanding send.
     */
    private val pendingAcks = LinkedHashMap<String, String>()  // 等待回执的 msgId -> msgId
    // 当前 socket 的序号连续性计数。
    @Volatile
    private var freshSinceConnect = 0
    @Volatile
    private var droppedSinceConnect = 0
    /**
     * Keeps startQuietWatchdog from scheduling a second ticking loop.
     */
    @Volatile
    private var watchdogStarted = false
    /** 已发出 "/new"，其回执不带 request_id。 */
    @Volatile
    private var newSessionAckPending = false

    // ── 公共 API ──────────────────────────────────────────────────────

    fun setLink(state: LinkState, detail: String) {
        // Every call with ONLINE restamps since; any other state keeps the earlier timestamp.
        link.update { it.copy(
            state = state,
            detail = detail,
            since = if (state == LinkState.ONLINE) System.currentTimeMillis() else it.since,
        ) }
    }

    /**
     * An empty fingerprint keeps the previous one, while securityError is always overwritten, so a
     * call without it clears an earlier error; protocol and encrypted are mirrored into diag.
     */
    fun setCrypto(protocol: Int, encrypted: Boolean, fingerprint: String = "", securityError: String = "") {
        link.update { it.copy(protocol = protocol, encrypted = encrypted, fingerprint = fingerprint.ifEmpty { it.fingerprint }, securityError = securityError) }
        diag.update { it.copy(protocol = protocol, encrypted = encrypted) }
    }

    /**
     * Lets callers apply an atomic transform to the diagnostics snapshot.
     */
    fun setDiag(block: (Diag) -> Diag) = diag.update(block)

    /**
     * Clears sequence tracking, every content flow and the persisted chat store; link, diag, the
     * save worker and the watchdog are left untouched.
     */
    fun reset() {
        lastSeq = 0L
        timelines.value = emptyMap()
        tasks.value = emptyList()
        approvals.value = emptyList()
        chat.value = emptyList()
        activeRun.value = null
        chatTaskId.value = null
        pendingSendAt = 0L
        systemInfo.value = RemoteBlock()
        balance.value = RemoteBlock()
        // These plain collections are mutated elsewhere under the same monitor, so they are
        // cleared under it too.
        synchronized(this) { taskTouched.clear(); pendingAcks.clear(); ackedRequests.clear(); batches.clear() }
        // Also wipes the saved transcript, so a later attachStore-based load will not bring it
        // back.
        store?.clear()
    }

    /**
     * Apply an inbound frame to state. All state mutations flow through
     * `MutableStateFlow.update { }`. Returns false when the frame is dropped
     * as a stale replay, true otherwise.
     */
    fun onFrame(f: Frame, serverEpochMs: Long?): Boolean {
        // Frames that carry an event sequence are dropped when they don't move past lastSeq.
        val carriesSeq = f.seq > 0L && Lmp.carriesEventSeq(f.type)
        // Example: with lastSeq 120, a frame with seq 118 is counted and dropped. If the server
        // restarted its counter and a new socket delivers seq 1 through 8 before any fresh frame,
        // the first seven are dropped and the eighth resets lastSeq, then is accepted below.
        if (carriesSeq && f.seq <= lastSeq) {
            droppedSinceConnect++
            // A server-side counter reset is accepted only while no fresh
            // frame has arrived on this socket, and only after eight stale
            // frames in a row.
            if (freshSinceConnect == 0 && droppedSinceConnect >= SEQ_REALIGN_AFTER) {
                // After realignment the frame falls through, so the code below sets lastSeq to
                // this frame's seq and counts it as fresh.
                lastSeq = 0L; droppedSinceConnect = 0
                diag.update { it.copy(lastError = "服务端序号已重置，重新对齐事件序号") }
            } else {
                // A dropped frame skips every handler and only moves the diag drop counter.
                diag.update { it.copy(dropped = it.dropped + 1) }; return false
            }
        }
        // Frames with seq 0, or of a type without an event sequence, neither move lastSeq nor
        // count as fresh.
        if (carriesSeq) { lastSeq = f.seq; freshSinceConnect++ }
        // skewMs is local now minus the server's epoch, so a positive value means the local clock
        // reads later (transit delay included).
        serverEpochMs?.let { d -> val s = System.currentTimeMillis() - d; diag.update { it.copy(serverTimeSkewMs = s) } }
        // Counts every accepted frame, including types that match no branch below.
        diag.update { it.copy(lastSeq = lastSeq, frames = it.frames + 1, lastFrameAt = System.currentTimeMillis()) }

        // Types not listed fall through with no handler; the frame still counts as accepted and
        // returns true.
        when (f.type) {
            "hello.ok" -> onHelloOk(f)
            "error" -> onError(f)

            "run.started" -> onRunStarted(f)
            "run.delta", "run.interim" -> onDelta(f, f.type == "run.interim")
            "run.tool_started" -> onToolStarted(f)
            "run.tool_finished" -> onToolFinished(f)
            "run.completed" -> onRunEnded(f, "completed")
            "run.failed" -> onRunEnded(f, "failed")

            "approval.required" -> onApprovalRequired(f)
            "approval.resolved" -> onApprovalResolved(f)
            "notification" -> onNotification(f)

            // 按需拉取的会话摘要（任务视图）。
            "task.list.result" -> onTaskList(f)

            // 按需拉取的远端状态（系统信息 / 余额）。
            "system.info.result" -> onSystemInfo(f)
            "model.balance.result" -> onBalance(f)

            "ack" -> onAck(f)
        }
        return true
    }

    /**
     * Only the server identity and the truncated flag are taken; other link fields are kept.
     */
    private fun onHelloOk(f: Frame) {
        link.update {
            it.copy(
                serverName = f.str("server_name"),
                serverVersion = f.str("server_version"),
                truncated = f.bool("truncated"),
            )
        }
    }

    private fun onError(f: Frame) {
        // An error without a message is shown by its code.
        val msg = f.str("message").ifEmpty { f.str("code") }
        diag.update { it.copy(lastError = msg) }
        // Only a fatal error changes the link state; otherwise the message lands in diag alone.
        if (f.bool("fatal")) setLink(LinkState.FAILED, msg)
        // 存储限额超出或文件过大 → 把途中的传输和待发送消息都标成失败，
        // 不让它们无限期挂在「上传中」。
        if (f.str("code") == "quota" || f.str("code") == "too_large") {
            // The detail text is preferred as the failure reason shown on each attachment.
            val reason = f.str("detail").ifEmpty { f.str("code") }
            failAllUploads(reason)
        }
    }

    // ── 合并逻辑 ──────────────────────────────────────────────────────────

    private fun runKey(f: Frame): String = f.runId ?: f.taskId ?: "run_unknown"

    /**
     * Runs under the same monitor as the watchdog sweep that reads and removes these entries.
     */
    private fun touchTask(key: String) {
        synchronized(this) { taskTouched[key] = System.currentTimeMillis() }
    }

    /**
     * Creates or refreshes the live run row in the task list, starts its timeline, and lets the
     * chat side decide whether the run belongs to the conversation.
     */
    private fun onRunStarted(f: Frame) {
        val key = runKey(f)
        val ts = frameTime(f)
        val model = f.str("model")
        // Drop any session snapshot row for this conversation so it doesn't
        // duplicate the live run card.
        f.taskId?.let { tid ->
            tasks.update { list -> list.filter { it.key != "sess_$tid" } }
        }
        // A placeholder title is set here; onDelta replaces it with the start of the streamed
        // text.
        upsertTask(TaskItem(
            key = key, taskId = f.taskId, runId = f.runId,
            title = if (model.isNotEmpty()) "回合 · $model" else "新回合",
            kind = "run", status = "running",
            startedAt = ts, updatedAt = ts,
            unread = true,
        ))
        touchTask(key)
        appendTimeline(key, TimelineEntry(f.seq, ts, "run.started",
            text = "开始执行" + if (model.isNotEmpty()) "（$model）" else ""))
        // onChatRunStarted applies chatAttachable itself, so unrelated runs never reach the chat
        // view.
        onChatRunStarted(f, ts)
    }

    /**
     * Each non-empty, non-reasoning delta extends the run's timeline, refreshes the task row, and
     * may be appended to the assistant bubble.
     */
    private fun onDelta(f: Frame, interim: Boolean) {
        val key = runKey(f)
        val ts = frameTime(f)
        val text = f.str("text")
        // An empty delta changes nothing, not even the activity time.
        if (text.isEmpty()) return
        // 推理过程文本不进时间轴，也不进对话。
        if (f.str("kind") == "reasoning") return
        // Reasoning frames have already returned, so they do not count as task activity for the
        // watchdog.
        touchTask(key)
        // Coalesce adjacent delta frames into one timeline entry so a long
        // streamed answer doesn't evict useful markers from the 500-cap.
        timelines.update { m ->
            val list = m[key] ?: emptyList()
            val last = list.lastOrNull()
            // Example: a timeline ending with a delta "Hel" followed by a delta "lo" becomes one
            // entry "Hello", carrying the newer seq but keeping the first delta's ts.
            val merged = if (last != null && last.type == "run.delta") {
                list.dropLast(1) + last.copy(seq = f.seq, text = last.text + text)
            } else {
                list + TimelineEntry(f.seq, ts, "run.delta", text = text)
            }
            // The cap applies after merging, so coalescing keeps long streams from pushing out
            // tool and status markers.
            m + (key to merged.takeLast(MAX_TIMELINE))
        }
        tasks.update { list ->
            list.map { t ->
                if (t.key != key) t else {
                    // Replace a placeholder title with the start of the
                    // streamed text.
                    val newTitle =
                        if (t.title.startsWith("回合 · ") || t.title == "新回合") {
                            // timelines.value already holds the merged text from the update above,
                            // so the title comes from the accumulated stream, not just this delta.
                            val peek = timelines.value[key].orEmpty()
                                .lastOrNull { it.type == "run.delta" }?.text
                                ?: text
                            // If the text trims to empty, the placeholder stays, so a later delta
                            // can still replace it.
                            peek.trim().take(42).ifEmpty { t.title }
                        } else t.title
                    // The summary shows only this delta's text, capped at 160 characters, not the
                    // accumulated answer.
                    t.copy(summary = text.trim().take(160), updatedAt = ts, title = newTitle)
                }
            }
        }
        // 只有属于会话 turn 的增量才转发给对话视图。
        val runId = f.runId
        // 进度提示不是答案本身，不进对话气泡。
        val isProgress = f.str("kind") == "progress" ||
            ChatText.isProgressNotice(text)
        // Progress text is excluded; an interim frame flagged already_streamed is skipped so its
        // text is not appended twice; the run must be the active one or pass chatAttachable.
        if (runId != null && !isProgress &&
            (!interim || !f.bool("already_streamed")) &&
            (runId == activeRun.value || chatAttachable(f))
        ) {
            // Adopting the run when idle means later frames match activeRun directly instead of
            // re-running chatAttachable.
            if (activeRun.value == null) activeRun.value = runId
            appendAssistant(runId, text, ts)
        }
    }

    /**
     * Records the tool call on the timeline and task row, then lets the chat side show the tool
     * name on the bubble.
     */
    private fun onToolStarted(f: Frame) {
        val key = runKey(f); val ts = frameTime(f)
        touchTask(key)
        appendTimeline(key, TimelineEntry(f.seq, ts, "run.tool_started",
            tool = f.str("tool"), preview = f.str("preview"), ok = true))
        // If no row has this key, the map leaves the list unchanged.
        tasks.update { list -> list.map { if (it.key == key) it.copy(updatedAt = ts, toolCount = it.toolCount + 1) else it } }
        onChatToolStarted(f)
    }

    /**
     * Only the timeline and the activity time change; the task row and chat bubble are left as
     * they are.
     */
    private fun onToolFinished(f: Frame) {
        val key = runKey(f); val ts = frameTime(f)
        touchTask(key)
        appendTimeline(key, TimelineEntry(f.seq, ts, "run.tool_finished",
            tool = f.str("tool"), ok = f.bool("ok")))
    }

    /**
     * Marks the task row and timeline terminal, stops quiet tracking for the run, then finalizes
     * the chat bubble.
     */
    private fun onRunEnded(f: Frame, status: String) {
        val key = runKey(f); val ts = frameTime(f)
        val summary = f.str("text").ifEmpty { f.str("error") }
        // A server status of "cancelled" overrides the status implied by the frame type.
        val finalStatus = when (f.str("status")) { "cancelled" -> "cancelled"; else -> status }
        // upsertTaskStatus creates a generic "回合" row when the run never had one.
        upsertTaskStatus(key, finalStatus, ts, summary.take(200))
        appendTimeline(key, TimelineEntry(f.seq, ts,
            if (finalStatus == "failed") "run.failed" else "run.completed", text = summary))
        // 结束同时更新任务视图和对话视图。
        stopQuietTracking(f)
        // The frame-type status is passed on; onChatRunEnded derives "cancelled" from the frame
        // itself.
        onChatRunEnded(f, status, summary, ts)
    }

    /** 结束的 run 不再参与静默跟踪。 */
    private fun stopQuietTracking(f: Frame) {
        val key = runKey(f)
        // Removing the key means the watchdog will not later flip this finished task.
        synchronized(this) { taskTouched.remove(key) }
    }

    // ── 审批 ─────────────────────────────────────────────────────────────

    private fun onApprovalRequired(f: Frame) {
        // Builds an approval card from the frame, puts it at the top of the approvals list, and
        // marks the run's task as waiting.
        val ts = frameTime(f)
        // 解析可选项（label / choice / style）。
        val choices = mutableListOf<ApprovalChoice>()
        f.payload.optJSONArray("choices")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // When a choice has no label, the choice value is shown as its label.
                val label = o.optString("label", o.optString("choice"))
                val choice = o.optString("choice")
                val style = o.optString("style", "")
                choices.add(ApprovalChoice(label, choice, style))
            }
        }
        val card = ApprovalCard(
            id = f.str("approval_id"), runId = f.runId, taskId = f.taskId,
            command = f.str("command"), description = f.str("description"),
            smartDenied = f.bool("smart_denied"), choices = choices,
            createdAt = ts,
            deadlineTs = if (f.has("deadline_ts")) f.num("deadline_ts") else null,
        )
        // Cards are not merged by id, so a repeated approval.required frame adds a second card.
        approvals.update { (listOf(card) + it).take(MAX_APPROVALS) }
        val key = runKey(f)
        // 任务视图中的卡片标成待审批。
        upsertTaskStatus(key, "waiting_approval", ts, card.command.take(160))
        touchTask(key)
        appendTimeline(key, TimelineEntry(
            f.seq, ts, "approval.required",
            text = card.command, command = card.command,
        ))
        // 等待审批算作当前会话 turn 的活动，不让看门狗把它判为静默。
        if (card.runId != null && card.runId == activeRun.value) markChatTouched()
    }

    /**
     * Matching by approval id wins; with no id, the choice is applied by task id to every card of
     * that task that is still open.
     */
    private fun onApprovalResolved(f: Frame) {
        val id = f.str("approval_id")
        val choice = f.str("choice")
        val tid = f.taskId
        // Prefer matching by approval_id, but fall back to task_id when the
        // server's resolved frame doesn't echo the card's approval UUID.
        approvals.update { list ->
            list.map { a ->
                when {
                    id.isNotEmpty() && a.id == id -> a.copy(resolved = choice)
                    // Example: a frame with empty approval_id, choice "deny" and task T resolves
                    // all open cards of T; an empty choice with an empty id changes nothing.
                    id.isEmpty() && choice.isNotEmpty() && tid != null && a.taskId == tid && a.resolved == null -> a.copy(resolved = choice)
                    else -> a
                }
            }
        }
    }

    // ── 通知 ────────────────────────────────────────────────────────────

    private fun onNotification(f: Frame) {
        // Each notification becomes its own completed task row with a one-entry timeline.
        val ts = frameTime(f)
        val text = f.str("text")
        // The key comes from the event id, else the seq, so a re-delivered event with the same id
        // replaces its row instead of adding one.
        val key = "note_" + f.eventId.ifEmpty { f.seq.toString() }
        upsertTask(TaskItem(
            key = key, taskId = f.taskId, runId = f.runId,
            title = f.str("title").ifEmpty { "通知" },
            kind = "notification", status = "completed",
            startedAt = ts, updatedAt = ts, summary = text.take(200),
            unread = true,
        ))
        appendTimeline(key, TimelineEntry(f.seq, ts, "notification", text = text))
        // 结果类通知可能就是答案正文，尝试并入对话。
        if (f.str("category") == "result" && text.isNotEmpty()) {
            // Only result-category notifications with text are offered to the chat view.
            mergeResultIntoChat(f, text, ts)
        }
    }

    /**
     * Merges a result notification into the chat when it belongs to the
     * conversation: into the run's own assistant bubble if it exists, else
     * into the live turn, else as a new assistant bubble.
     */
    private fun mergeResultIntoChat(f: Frame, text: String, ts: Double) {
        // 进度提示不作为答案合并进对话。
        if (f.str("kind") == "progress" || ChatText.isProgressNotice(text)) return
        // The notification counts as part of the conversation if it names the active run, arrives
        // run-less during an active turn, names the chat's task, or follows a recent local send.
        val runId = f.runId
        val tid = f.taskId
        val live = (runId != null && runId == activeRun.value)
            || (activeRun.value != null && runId == null)
            || (tid != null && tid.isNotEmpty() && tid == chatTaskId.value)
            || lastSendWithinWindow()
        if (!live) return
        // Without a run id the bubble id falls back to the event id, then to the seq.
        val anchor = runId ?: f.eventId.ifEmpty { f.seq.toString() }
        val aid = "a_$anchor"
        // A bubble for this anchor already exists: its text is merged in (a null from mergeInto
        // leaves it unchanged) and nothing more is added.
        chat.value.find { it.id == aid }?.let { bubble ->
            ChatText.mergeInto(bubble.text, text)?.let { merged ->
                updateChat(aid) { it.copy(text = merged, status = Status.STREAMING) }
                persist()
            }
            return
        }
        // With an active turn, the text joins that run's bubble, or creates it if the turn has
        // none yet.
        activeRun.value?.let { rid ->
            val live = chat.value.find { it.id == "a_$rid" }
            if (live != null) {
                ChatText.mergeInto(live.text, text)?.let { merged ->
                    updateChat(live.id) { it.copy(text = merged, status = Status.STREAMING) }
                    persist()
                }
            } else {
                appendAssistant(rid, text, ts)
            }
            return
        }
        // 同一答案已显示则跳过。
        if (chat.value.any { it.id == aid }) return
        // Reached only with no active turn, so the bubble is created already DONE rather than
        // STREAMING.
        appendChat(ChatMsg(id = aid, role = Role.ASSISTANT, text = text, ts = ts,
            status = Status.DONE, runId = runId, taskId = f.taskId))
        persist()
    }

    // ── 任务 snapshot（task.list.result：填充「任务」视图）───────

    private fun onTaskList(f: Frame) {
        // Merges a page of task summaries into the task list as "sess_<taskId>" rows; a frame
        // without a tasks array changes nothing.
        val arr = f.payload.optJSONArray("tasks") ?: return
        val entries = ArrayList<TaskItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val tid = o.optString("task_id", "")
            // Entries without a task id are skipped because they cannot be keyed.
            if (tid.isEmpty()) continue
            val updated = o.optDouble("updated_at", 0.0)
            // A blank title falls back to the first 12 characters of the task id.
            val title = o.optString("title", "").ifBlank { tid.take(12) }
            val status = o.optString("status", "idle")
            entries.add(TaskItem(
                key = "sess_$tid", taskId = tid, runId = null,
                title = title, kind = "run", status = status,
                startedAt = updated, updatedAt = updated, summary = "",
                unread = false,
            ))
        }
        // An empty page leaves the current list untouched.
        if (entries.isEmpty()) return
        // 已在任务列表里的同 task_id（活 run）不重复，避免快照盖掉实时状态。
        tasks.update { cur ->
            val have = cur.mapNotNull { it.taskId }.toSet()
            // Any existing row with the same task id, live or from an earlier snapshot, blocks the
            // snapshot entry, so repeated fetches don't duplicate rows.
            val fresh = entries.filter { it.taskId !in have }
            (cur + fresh).sortedByDescending { it.updatedAt }.take(MAX_TASKS)
        }
    }

    /** 请求最近的任务 snapshot（仅在线时）。 */
    fun requestTaskList() {
        // Offline, nothing is sent and no state changes.
        if (!Link.isOnline()) return
        val body = JSONObject().apply {
            // The request id is derived from the current millisecond time.
            put("request_id", "tl_" + System.currentTimeMillis())
            put("limit", 50)
        }
        Link.send("task.list", body)
    }

    // ── 远端状态（system.info / model.balance）─────────────────────

    private fun onSystemInfo(f: Frame) {
        // Any of these sections may be missing; the nullable helpers below then yield null fields
        // instead of failing.
        val host = f.obj("host")
        val gw = f.obj("gateway")
        val dev = f.obj("devices")
        // Disk entries that are not JSON objects are skipped; missing numbers stay null.
        val disks = buildList {
            host?.optJSONArray("disk")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    add(DiskInfo(
                        mount = o.optString("mount", ""),
                        totalGb = o.numOrNull("total_gb"),
                        usedGb = o.numOrNull("used_gb"),
                        pct = o.numOrNull("pct"),
                    ))
                }
            }
        }
        // Non-numeric load values become 0.0 rather than being dropped, so positions in the list
        // are kept.
        val load = buildList {
            host?.optJSONArray("load")?.let { arr ->
                for (i in 0 until arr.length()) add(arr.optDouble(i, 0.0))
            }
        }
        val names = buildList {
            dev?.optJSONArray("names")?.let { arr ->
                for (i in 0 until arr.length()) add(arr.optString(i))
            }
        }
        // With no net object, both rates come out null.
        val net = host?.optJSONObject("net")
        val info = SysInfo(
            ts = f.num("ts"),
            hostname = host?.optString("hostname", "") ?: "",
            uptimeS = host.longOrNull("uptime_s"),
            load = load, cores = host.intOrNull("cores"), cpuPct = host.numOrNull("cpu_pct"),
            memTotalMb = host.numOrNull("mem_total_mb"), memUsedMb = host.numOrNull("mem_used_mb"),
            memPct = host.numOrNull("mem_pct"),
            swapTotalMb = host.numOrNull("swap_total_mb"), swapUsedMb = host.numOrNull("swap_used_mb"),
            disks = disks,
            rxBps = net.numOrNull("rx_bps"), txBps = net.numOrNull("tx_bps"),
            tempC = host.numOrNull("temp_c"),
            gwVersion = gw?.optString("version", "") ?: "",
            gwUptimeS = gw.longOrNull("uptime_s"), gwSeq = gw.longOrNull("seq"),
            gwPlatform = gw?.optString("platform", "") ?: "",
            paired = dev.intOrNull("paired"), online = dev.intOrNull("online"),
            deviceNames = names,
            fetchedAtMs = System.currentTimeMillis(),
        )
        // A fresh result replaces the block with loading off and no error.
        systemInfo.value = RemoteBlock(info, false, null, info.fetchedAtMs)
    }

    private fun onBalance(f: Frame) {
        // The presence of the key, not its content, decides whether the block reports an error.
        val err = if (f.has("error")) f.str("error") else null
        val b = Balance(
            provider = f.str("provider"), model = f.str("model"),
            currency = f.str("currency"),
            total = strOrNull(f, "total_balance"), granted = strOrNull(f, "granted_balance"),
            toppedUp = strOrNull(f, "topped_up_balance"),
            available = f.bool("is_available"),
            checkedAt = f.num("checked_at"),
            cached = f.bool("cached"),
            error = err,
            todayTokens = f.payload.longOrNull("today_tokens"),
            fetchedAtMs = System.currentTimeMillis(),
        )
        // The error is stored both inside Balance and on the block, with loading cleared.
        balance.value = RemoteBlock(b, false, err, b.fetchedAtMs)
    }

    // ── ack：送达回执 ───────────────

    private fun onAck(f: Frame) {
        // 回执可能带 request_id（精确匹配），也可能不带（按发送顺序匹配）。
        val action = f.str("action").ifEmpty { f.payload.optString("type","") }
        // The action and request id are read from the frame fields first, then straight from the
        // payload.
        val echoedId = f.str("request_id").ifEmpty { f.payload.optString("request_id","") }
        // Acks with no action are treated as send acks.
        val isSend = action.isEmpty() || action == "session.send"
        val hasRunLink = f.has("run_id") || f.has("approval_id") || f.has("task_id")
        // Acks that reference a run, approval or task belong to other requests and are ignored
        // here.
        if (!isSend || hasRunLink) return  // 只处理发送回执
        // While a "/new" ack is expected, the first id-less ack is taken as that ack: it is
        // counted as a send but marks no bubble.
        if (newSessionAckPending && echoedId.isEmpty()) { newSessionAckPending = false; diag.update { it.copy(sends = it.sends + 1) }; return }
        // 按 request_id 精确匹配待回执的发送，同一回执只处理一次。
        if (echoedId.isNotEmpty()) {
            // A request id already seen returns here, so a replayed ack does nothing.
            if (!ackedRequests.add(echoedId)) return
            // The value stored in pendingAcks is the bubble id to mark.
            val mid = synchronized(this) { pendingAcks.remove(echoedId) }
            if (mid != null) {
                diag.update { it.copy(sends = it.sends + 1, acksMatched = it.acksMatched + 1) }
                markMessageDelivered(mid)
            } else {
                // No pending entry for this id: mark the message with that id.
                markMessageDelivered(echoedId)
            }
        } else {
            // 回执不带 request_id → 取最早一条待回执的发送。
            val fallback = synchronized(this) { pendingAcks.entries.iterator().takeIf { it.hasNext() }?.let { it.next().also { _ -> it.remove() } } }
            // An id-less ack with nothing outstanding is ignored.
            if (fallback == null) return
            diag.update { it.copy(sends = it.sends + 1, acksByFallback = it.acksByFallback + 1) }
            // The oldest pending send is assumed to be the one acknowledged.
            markMessageDelivered(fallback.value)
        }
    }

    /**
     * Only a SENDING bubble becomes SENT; a bubble already FAILED, for example after a timeout,
     * stays failed when a late ack arrives.
     */
    private fun markMessageDelivered(msgId: String) {
        updateChat(msgId) { if (it.status == Status.SENDING) it.copy(status = Status.SENT) else it }
        persist()
    }

    // ── 会话 ──────────────────

    /** Attach persistence once; loads the saved history into [chat] when the
     *  chat is still empty, then starts the save worker and quiet watchdog. */
    @Synchronized
    fun attachStore(store: ChatStore) {
        // Only the first store is attached; later calls return without loading anything.
        if (this.store != null) return
        this.store = store
        val loaded = store.load()
        // Saved history is loaded only into an empty chat, so messages already in memory are never
        // replaced by it.
        if (loaded.isNotEmpty() && chat.value.isEmpty()) chat.value = loaded
        // Both starters guard themselves, so this is safe to reach once per store.
        startSaveWorker()
        startQuietWatchdog()
    }

    /** 每 10 秒检查一次：静默过久的会话 turn 在本地收尾，长时间无动静的任务不再跟踪。 */
    private fun startQuietWatchdog() {
        if (watchdogStarted) return
        watchdogStarted = true
        main.postDelayed(QuietWatchdogTick(), 10_000L)
    }

    /** 追加一条消息，只保留最新的 MAX_CHAT 条。 */
    private fun appendChat(m: ChatMsg) = chat.update { (it + m).takeLast(MAX_CHAT) }

    /** 用 [block] 替换 id 为 [id] 的消息；不存在则不变。 */
    private fun updateChat(id: String, block: (ChatMsg) -> ChatMsg) {
        // Replaces one message in place, keeping its position; an unknown id leaves the list
        // unchanged.
        chat.update { list ->
            val i = list.indexOfFirst { it.id == id }
            if (i < 0) list else list.toMutableList().also { it[i] = block(it[i]) }
        }
    }

    /** 用恢复的序号抬高 lastSeq，从不降低。 */
    fun restoreLastSeq(seq: Long) { if (seq > lastSeq) lastSeq = seq }

    /** 请求异步保存对话（非阻塞）。 */
    private fun persist() { if (store != null) saveSignal.offer(Unit) }

    /**
     * At most one worker thread is created.
     */
    private fun startSaveWorker() {
        if (saveWorker != null) return
        val worker = Thread({ persistLoop() }, "loomi-chat-persist")
        // A daemon thread does not keep the process alive when only it remains.
        worker.isDaemon = true
        worker.start()
        saveWorker = worker
    }

    /** Block for work, give a short coalesce window (rapid streaming bursts),
     *  drain stale signals, then write the current snapshot once. */
    private fun persistLoop() {
        // Each pass waits for a signal, waits out the debounce, and writes the latest snapshot.
        while (true) {
            // Interruption ends the loop and the thread.
            try { saveSignal.take() } catch (e: InterruptedException) { return }
            try { Thread.sleep(PERSIST_DEBOUNCE_MS) } catch (e: InterruptedException) { return }
            // Signals that arrived during the sleep are covered by the snapshot taken next, so
            // they are discarded.
            saveSignal.clear()
            val target = store ?: continue
            // The value is read after the debounce, so the save includes every change made during
            // it.
            val snapshot = chat.value
            // A failing save is not retried on its own; the next persist() writes a newer
            // snapshot.
            try { target.save(snapshot) } catch (e: Exception) {}
        }
    }

    /** 把所有未完成批次中待上传/上传中的附件标失败，避免永久挂「上传中」。 */
    private fun failAllUploads(reason: String) {
        // 拷贝 key，不持锁调 onUploadFailed。
        val ids = synchronized(this) { batches.keys.toList() }
        // Each failing attachment goes through onUploadFailed separately, which removes the batch
        // after the first one.
        for (id in ids) {
            val msg = chat.value.find { it.id == id }
            // Attachments already ready or failed are left alone.
            val pending = msg?.attachments?.filter { it.status == AttachmentStatus.PENDING || it.status == AttachmentStatus.UPLOADING } ?: emptyList()
            for (att in pending) onUploadFailed(id, att.id, reason)
        }
    }

    // ── 出站（会话视图发送 → session.send）─────────────────────

    /** Enqueue an outbound user turn. Non-blocking: `session.send` returns only
     *  a transport `ack`; the real AI output arrives later as `run.started` /
     *  `run.delta` frames. The user bubble flips to “sent” on ack, and the
     *  assistant bubble fills in as deltas stream (see [onRunStarted]/[onDelta]).
     *
     *  附件先以 pending 状态显示在气泡里并开始上传，全部完成后由
     *  [onUploadDone] 再发 session.send。 */
    fun chatSend(text: String, attachments: List<Attachment> = emptyList()): Boolean {
        // Text is trimmed before it is stored and sent.
        val clean = text.trim()
        if (clean.isEmpty() && attachments.isEmpty()) return false  // pure whitespace and no attachments are ignored.
        // Example ids: u_<ms>_0, u_<ms>_1; the counter is never reset.
        val msgId = "u_" + System.currentTimeMillis() + "_" + sendCounter++
        val owned = attachments.map { if (it.uri != null) it.copy(status = AttachmentStatus.PENDING) else it }
        // The user bubble appears at once as SENDING, before any network work.
        appendChat(ChatMsg(id = msgId, role = Role.USER, text = clean, ts = System.currentTimeMillis() / 1000.0,
            status = Status.SENDING, attachments = owned, requestId = msgId))
        // Opens the bind window that lets the next unclaimed run attach to the chat.
        pendingSendAt = System.currentTimeMillis()
        persist()
        // 无附件：立即 session.send。
        if (owned.isEmpty()) {
            // Without attachments and offline, the bubble fails right away and no send is tried.
            if (!Link.isOnline()) {
                updateChat(msgId) { it.copy(status = Status.FAILED, error = "未连接") }
                persist(); return false
            }
            // dispatch returns the send result and marks the bubble failed itself.
            return dispatch(msgId, clean, emptyList())
        }
        // 带附件：全部 ready 后再发。
        val batch = Batch(msgId, clean).apply { owned.forEach { waiting.add(it.id) } }
        // Registered under the lock shared with onUploadDone and onUploadFailed before any upload
        // can report back.
        synchronized(this) { batches[msgId] = batch }
        // The return value means queued, not sent; the actual send happens in onUploadDone.
        for (att in owned) FileTransfer.submit(msgId, att)
        return true
    }

    /** 发 session.send，登记 pendingAcks 并启动回执超时；发送失败则标气泡失败。 */
    private fun dispatch(msgId: String, text: String, atts: List<Attachment>): Boolean {
        // A false result means the frame was not handed off, so no ack will ever come.
        val sent = Link.sendMessage(msgId, text, atts)
        if (sent) {
            // Registered only after a successful send, so the ack and timeout paths have an entry
            // to clear; a retry reuses msgId, so an ack already seen for it no longer counts.
            synchronized(this) { pendingAcks[msgId] = msgId; ackedRequests.remove(msgId) }
            // The timeout is posted on the main looper; onAckTimeout is a no-op if the ack has
            // already removed the entry.
            main.postDelayed({ onAckTimeout(msgId) }, SEND_TIMEOUT_MS)
        } else {
            // A failed hand-off marks the bubble at once instead of waiting for a timeout.
            updateChat(msgId) { it.copy(status = Status.FAILED, error = "连接不可用") }
            diag.update { it.copy(sendFailures = it.sendFailures + 1) }
        }
        persist()
        return sent
    }

    /** 回执超时：仍在等待的发送标为失败，不让它一直停在「发送中」。 */
    private fun onAckTimeout(msgId: String) {
        // Returns when the entry is gone because an ack, failPendingSends or a reset already
        // handled it.
        synchronized(this) { pendingAcks.remove(msgId) } ?: return // 已回或已 fail
        // Only a still-SENDING bubble is failed; a bubble already marked SENT by a run start is
        // left alone.
        updateChat(msgId) { if (it.status == Status.SENDING) it.copy(status = Status.FAILED, error = "没有收到回执，可重发") else it }
        diag.update { it.copy(lastError = "发送未收到回执", sendFailures = it.sendFailures + 1) }
        persist()
    }

    /** 立即（不等超时）把所有等待回执的发送标失败。 */
    fun failPendingSends(reason: String) {
        // Entries are copied and cleared under the lock, and bubbles are updated outside it.
        val ids = synchronized(this) { pendingAcks.values.toList().also { pendingAcks.clear() } }
        for (id in ids) updateChat(id) { if (it.status == Status.SENDING) it.copy(status = Status.FAILED, error = reason) else it }
        // The fold adds one send failure per cleared id; nothing is saved when there were none.
        if (ids.isNotEmpty()) { diag.update { d -> ids.fold(d) { acc, _ -> acc.copy(sendFailures = acc.sendFailures + 1) } }; persist() }
    }

    /** 单个附件上传失败：标该附件失败 + 取消整个 batch（其余待发的附件）
     *  + 把仍在发送中的消息标失败。 */
    @Synchronized
    fun onUploadFailed(msgId: String, attId: String, error: String) {
        // The failure is counted even if the attachment turns out to be gone.
        diag.update { it.copy(lastError = error, uploadFailures = it.uploadFailures + 1) }
        var found = false
        // found is set inside the update lambda, and only when the attachment is still on the
        // message.
        updateChat(msgId) { m ->
            if (m.attachments.none { it.id == attId }) m else {
                found = true
                val mapped = m.attachments.map { if (it.id == attId) it.copy(status = AttachmentStatus.FAILED, progress = 0f, error = error) else it }
                // Only a message still SENDING is marked failed; one already sent keeps its
                // status.
                if (m.status == Status.SENDING) m.copy(attachments = mapped, status = Status.FAILED, error = "附件上传失败：$error")
                else m.copy(attachments = mapped)
            }
        }
        if (!found) return  // 附件已不在气泡中
        // Removing the batch keeps a later onUploadDone for a sibling attachment from sending the
        // message.
        batches.remove(msgId)
        FileTransfer.cancel(msgId, "其它附件失败", false)
        persist()
    }

    /** 附件上传进度。 */
    fun onUploadProgress(msgId: String, attId: String, fraction: Float) {
        // Every progress event sets "uploading" and clamps the fraction, so 1.3 becomes 1.0;
        // progress is not persisted.
        updateChat(msgId) { m -> m.copy(attachments = m.attachments.map { if (it.id == attId) it.copy(status = AttachmentStatus.UPLOADING, progress = fraction.coerceIn(0f, 1f)) else it }) }
    }

    /** 单个附件上传完成：从等待集中移除；全部完成 → 带上已就绪的附件发 session.send。 */
    fun onUploadDone(msgId: String, attId: String, fileId: String, path: String?) {
        // 持锁更新批次，避免与 onUploadFailed 竞争。
        var allReady = false; var ready: List<Attachment> = emptyList(); var text = ""
        // Same monitor as the @Synchronized onUploadFailed, so a done and a failure for one
        // message never interleave.
        synchronized(this) {
            val batch = batches[msgId]
            updateChat(msgId) { m ->
                val mapped = m.attachments.map { if (it.id == attId) it.copy(path = path ?: it.path, fileId = fileId, status = AttachmentStatus.READY, progress = 1f, error = null) else it }
                // With no batch (already sent, failed or cleared), the attachment is still marked
                // ready but nothing is sent.
                if (batch != null) {
                    mapped.find { it.id == attId }?.let { batch.ready[attId] = it }
                    batch.waiting.remove(attId)
                    // closed makes dispatch happen once. Example: with attachments a and b,
                    // finishing a leaves waiting {b}; finishing b empties it and sends every
                    // attachment whose status is ready.
                    if (batch.waiting.isEmpty() && !batch.closed) { batch.closed = true; allReady = true; ready = mapped.filter { it.status == AttachmentStatus.READY }; text = batch.text }
                }
                m.copy(attachments = mapped)
            }
            // The batch is dropped once it has closed.
            if (allReady) batches.remove(msgId)
        }
        diag.update { it.copy(uploads = it.uploads + 1) }
        persist()
        // dispatch runs outside the lock, with the values captured inside it.
        if (allReady) dispatch(msgId, text, ready)
    }

    /** 发送前移除一个待发送附件（取消上传 + 从气泡移除）。 */
    fun removePendingAttachment(msgId: String, attId: String) {
        FileTransfer.cancelAttachment(msgId, attId)
        // Removes the attachment from the bubble; the message's send state is left as it is.
        updateChat(msgId) { it.copy(attachments = it.attachments.filter { a -> a.id != attId }) }
        persist()
        // The batch stops waiting for it, so the message still goes once the others are ready.
        val batch = synchronized(this) {
            batches[msgId]?.takeIf { it.waiting.remove(attId) && it.waiting.isEmpty() && !it.closed }
                ?.also { it.closed = true; batches.remove(msgId) }
        }
        if (batch != null) dispatch(msgId, batch.text, chat.value.find { it.id == msgId }?.attachments.orEmpty().filter { it.status == AttachmentStatus.READY })
    }

    /** 重试一条失败的发送 —— 复用同 msgId + 同附件。 */
    fun retryMessage(msgId: String): Boolean {
        // An unknown id returns false without side effects.
        val msg = chat.value.find { it.id == msgId } ?: return false
        // A message still awaiting its ack is not resent.
        if (msg.status == Status.SENDING) return false
        // 重置状态、进度和错误，保留 fileId、path 等其余字段。
        val atts = msg.attachments.map { it.copy(status = AttachmentStatus.PENDING, progress = 0f, error = null) }
        updateChat(msgId) { it.copy(status = Status.SENDING, attachments = atts, error = null) }
        persist()
        // The same msgId is reused, so a late ack for the earlier attempt can mark this one
        // delivered.
        if (atts.isEmpty()) return dispatch(msgId, msg.text, emptyList())
        val batch = Batch(msgId, msg.text).apply { atts.forEach { waiting.add(it.id) } }
        synchronized(this) { batches[msgId] = batch }
        for (att in atts) FileTransfer.submit(msgId, att)
        return true
    }

    /** 终止正在进行的会话 turn；取消请求发不出去时在本地收尾。 */
    fun chatCancel(): Boolean {
        // With no active turn there is nothing to cancel.
        val rid = activeRun.value ?: return false
        val ok = Link.cancelRun(rid)
        // If the cancel cannot be sent, the bubble is closed locally as failed and the reason
        // lands in diag.
        if (!ok) closeRunLocally(rid, Status.FAILED, "连接不可用")
        return ok
    }

    /** 开启新对话（session.send "/new"）。clearLocal=true 清空本地对话，
     *  否则插入一条分隔线。返回发送是否成功。 */
    fun startNewSession(clearLocal: Boolean = false): Boolean {
        val body = JSONObject().apply { put("text", "/new") }
        // Sent through the generic send path: no user bubble, no pendingAcks entry and no ack
        // timeout.
        val sent = Link.send("session.send", body)
        if (!sent) return false
        // "/new" 的回执不带 request_id；标志置位期间由 onAck 消化，10 秒后自动复位。
        newSessionAckPending = true
        // If no id-less ack arrives within ten seconds, the flag drops so later acks fall back to
        // normal matching.
        main.postDelayed({ newSessionAckPending = false }, 10_000L)

        // Clears the turn, the task binding and the send window, so nothing from the old
        // conversation attaches.
        activeRun.value = null; chatTaskId.value = null; pendingSendAt = 0L

        if (clearLocal) {
            chat.value = emptyList()
        } else {
            // The divider id uses the current millisecond time.
            appendChat(ChatMsg(id = "div_${System.currentTimeMillis()}", role = Role.DIVIDER, text = "新会话", ts = System.currentTimeMillis() / 1000.0, status = Status.DONE))
        }
        persist()
        return true
    }

    /** Wipe the local conversation transcript (memory + store). */
    fun chatClear() {
        // Transfers are stopped first, so no upload callback finds a batch that is about to be
        // cleared.
        FileTransfer.abortAll("对话已清空")   // 终止所有传输
        chat.value = emptyList()
        activeRun.value = null; chatTaskId.value = null; pendingSendAt = 0L
        // Pending sends are forgotten without being marked, since their bubbles are gone.
        synchronized(this) { batches.clear(); pendingAcks.clear() }
        store?.clear()
    }

    // ── 入站（session turn -> 会话）───────────────────────

    @Volatile
    private var pendingSendAt: Long = 0L   // 最近一次本地发送的时间
    /** 一个 run 的帧是否属于对话视图。 */
    private fun chatAttachable(f: Frame): Boolean {
        // Frames without a run id never attach.
        val rid = f.runId ?: return false
        if (rid == activeRun.value) return true
        // A bubble for this run already exists, so later frames keep going to it.
        if (chat.value.any { it.id == "a_$rid" }) return true   // 本 turn 的气泡已存在
        // While another turn is active, a different run is never bound.
        if (activeRun.value != null) return false               // 另一个 turn 正在进行
        // A run of the task bound to the chat attaches even without a recent send.
        f.taskId?.let { if (it == chatTaskId.value) return true }
        if (f.str("surface") == "loomi") return true
        // The last resort is timing: a recent local send claims the first unclaimed run.
        return lastSendWithinWindow()
    }

    /** 最近一次本地发送是否仍在绑定窗口内。 */
    private fun lastSendWithinWindow(): Boolean {
        // Zero means no send is waiting; onChatRunStarted clears it once a run has attached.
        val sentAt = pendingSendAt
        // Example: a run starting 119 s after the send binds; at 121 s it does not.
        return sentAt > 0L && System.currentTimeMillis() - sentAt <= BIND_WINDOW_MS
    }

    private fun onChatRunStarted(f: Frame, ts: Double) {
        // Sets up the assistant bubble for a run that belongs to the conversation and makes it the
        // active turn.
        val rid = f.runId ?: return
        if (!chatAttachable(f)) return
        markChatTouched()
        // Consumes the bind window, so a later unrelated run cannot attach through it.
        pendingSendAt = 0L
        f.taskId?.takeIf { it.isNotEmpty() }?.let { chatTaskId.value = it }
        // A run starting implies the server got the latest send, even if its ack has not arrived.
        markLastSendingDelivered()
        activeRun.value = rid
        val aid = "a_$rid"
        // A bubble created earlier, for example by a delta, is set back to streaming with its tool
        // label cleared.
        if (chat.value.any { it.id == aid }) {
            updateChat(aid) { it.copy(status = Status.STREAMING, tool = "") }
        } else {
            appendChat(ChatMsg(id = aid, role = Role.ASSISTANT, text = "", ts = ts, status = Status.STREAMING, runId = rid, taskId = f.taskId))
        }
        persist()
    }

    private fun onChatToolStarted(f: Frame) {
        val rid = f.runId ?: return
        val aid = "a_$rid"
        // A tool event alone never creates a bubble.
        if (chat.value.none { it.id == aid }) return
        // An existing bubble is not enough: the run must be active or still pass chatAttachable.
        if (rid != activeRun.value && !chatAttachable(f)) return
        markChatTouched()
        if (activeRun.value == null) activeRun.value = rid
        // The bubble shows the current tool name and how many tools have run.
        updateChat(aid) { it.copy(status = Status.STREAMING, tool = f.str("tool"), toolCount = it.toolCount + 1) }
        persist()
    }

    private fun onChatRunEnded(f: Frame, status: String, text: String, ts: Double) {
        val rid = f.runId
        // Only the active run is finalized and cleared; other runs end without touching activeRun.
        if (rid != null && rid == activeRun.value) {
            // A failed frame type wins over a cancelled server status.
            val term = if (status == "failed") Status.FAILED
                else if (f.str("status") == "cancelled") Status.CANCELLED
                else Status.DONE
            finalizeAssistant(rid, text, term, ts, f.taskId)
            activeRun.value = null
            persist()
            return
        }
        // 空闲时属于本会话 task 的结束帧：补一条答案气泡。
        if (activeRun.value == null && f.taskId != null && f.taskId == chatTaskId.value && text.isNotEmpty()) {
            // With no run id, the bubble key falls back to the event id, then to the seq.
            val key = rid ?: f.eventId.ifEmpty { f.seq.toString() }
            val aid = "a_$key"
            if (chat.value.none { it.id == aid }) {
                // Added only once per key, and created already terminal.
                appendChat(ChatMsg(aid, Role.ASSISTANT, text, ts,
                    if (status == "failed") Status.FAILED else Status.DONE, taskId = f.taskId))
                persist()
            }
        }
    }

    /** 把增量追加到本 run 的助手气泡；没有则新建。 */
    private fun appendAssistant(rid: String, text: String, ts: Double) {
        // Counts as turn activity for the watchdog.
        markChatTouched()
        val aid = "a_$rid"
        // Done in one update, so the lookup and the append cannot be split by a concurrent change.
        chat.update { list ->
            val i = list.indexOfFirst { it.id == aid }
            when {
                // A new bubble is appended and the list trimmed to MAX_CHAT.
                i < 0 -> (list + ChatMsg(aid, Role.ASSISTANT, text, ts, Status.STREAMING, runId = rid)).takeLast(MAX_CHAT)
                else  -> list.toMutableList().also { it[i] = it[i].copy(text = it[i].text + text, status = Status.STREAMING) }
            }
        }
        persist()
    }

    /** 以最终文本和状态收尾本 run 的助手气泡；气泡不存在且有文本时新建。 */
    private fun finalizeAssistant(runId: String, finalText: String, status: String, now: Double, taskId: String?) {
        // Used for both server-reported and local endings.
        val aid = "a_$runId"
        chat.update { list ->
            val i = list.indexOfFirst { it.id == aid }
            if (i < 0) {
                // With no bubble and no text, nothing is created.
                if (finalText.isEmpty()) list
                else (list + ChatMsg(aid, Role.ASSISTANT, finalText, now, status, runId = runId, taskId = taskId)).takeLast(MAX_CHAT)
            } else {
                list.toMutableList().also {
                    val msg = it[i]
                    // The text becomes ChatText.finalize of the streamed and final text; a bubble
                    // that had no text takes the end time, and a null taskId keeps the earlier
                    // one.
                    it[i] = msg.copy(
                        text = ChatText.finalize(msg.text, finalText),
                        ts = if (msg.text.isEmpty()) now else msg.ts,
                        status = status,
                        taskId = taskId ?: msg.taskId,
                        tool = "",
                    )
                }
            }
        }
    }

    /** 在本地结束一个 run（不等服务端），可附带诊断原因。 */
    internal fun closeRunLocally(runId: String, status: String, reason: String = "") {
        // The empty final text means a missing bubble is not created and an existing one keeps
        // whatever ChatText.finalize makes of its streamed text.
        finalizeAssistant(runId, "", status, System.currentTimeMillis() / 1000.0, null)
        // activeRun is cleared only if it still names this run.
        if (activeRun.value == runId) activeRun.value = null
        if (reason.isNotEmpty()) diag.update { it.copy(lastError = reason) }
        persist()
    }

    private fun markChatTouched() {
        activeTouchedMs = System.currentTimeMillis()
    }

    /** run 已开始 → 最近一条仍在发送中的用户消息视为已送达。 */
    private fun markLastSendingDelivered() {
        // Only the newest SENDING user message is marked, not older ones.
        val last = chat.value.lastOrNull { it.role == Role.USER && it.status == Status.SENDING } ?: return
        updateChat(last.id) { it.copy(status = Status.SENT) }
        persist()
    }

    // ── 远端状态请求（系统信息 / 余额）─────────────────────────────

    /** 请求系统信息；结果或错误写入 [systemInfo]。 */
    fun requestSystemInfo() {
        // Without v2 support the block gets an error and no request is sent.
        if (!Link.supportsV2()) {
            systemInfo.update { it.copy(loading = false, error = "服务端不支持系统信息（需要 v2）") }
            return
        }
        // loading is set before sending, so the UI shows progress until onSystemInfo replaces the
        // block.
        systemInfo.update { it.copy(loading = true, error = null) }
        // A failed send clears loading at once, since no result will arrive.
        if (!Link.sendV2("system.info", JSONObject())) {
            systemInfo.update { it.copy(loading = false, error = "未连接") }
        }
    }

    /**
     * Same flow as requestSystemInfo, reported into balance.
     */
    fun requestBalance() {
        if (!Link.supportsV2()) {
            balance.update { it.copy(loading = false, error = "服务端不支持余额查询（需要 v2）") }
            return
        }
        balance.update { it.copy(loading = true, error = null) }
        if (!Link.sendV2("model.balance", JSONObject())) {
            balance.update { it.copy(loading = false, error = "未连接") }
        }
    }

    // ── 下行文件 ─────────────────────────────────────────────────────────

    /** 收到下行文件：以 file_id 派生的稳定 id 插入一条带附件的助手气泡（重复到达不重复插入）。 */
    fun onIncomingFile(fileId: String, name: String, mime: String, size: Long,
                       kind: String, caption: String, ts: Double) {
        // The id comes from the file id, so a repeated delivery maps to the same bubble.
        val msgId = "f_$fileId"
        // A file already shown is ignored.
        if (chat.value.any { it.id == msgId }) return   // 已显示
        appendChat(ChatMsg(id = msgId, role = Role.ASSISTANT, text = caption, ts = ts,
            status = Status.DONE, taskId = chatTaskId.value,
            attachments = listOf(Attachment(msgId, name, mime, size, kind,
                fileId = fileId, status = AttachmentStatus.DOWNLOADING, caption = caption))))
        persist()
    }

    /** 下载进度（total 未知时为 0）。 */
    fun onDownloadProgress(fileId: String, received: Long, total: Long) {
        val msgId = "f_$fileId"
        // Example: 512 of 2048 bytes gives 0.25; with total 0 the fraction stays 0.
        val fraction = if (total > 0) received.toFloat() / total else 0f
        // Progress is not persisted.
        updateChat(msgId) { m ->
            m.copy(attachments = m.attachments.map { if (it.fileId == fileId) it.copy(status = AttachmentStatus.DOWNLOADING, progress = fraction) else it })
        }
    }

    /** 下载完成 → 附件标 ready 并记录本地路径。 */
    fun onDownloadDone(fileId: String, path: String) {
        // Only attachments with this file id on the "f_" bubble are updated.
        val msgId = "f_$fileId"
        updateChat(msgId) { m ->
            m.copy(attachments = m.attachments.map { if (it.fileId == fileId) it.copy(status = AttachmentStatus.READY, progress = 1f, path = path, error = null) else it })
        }
        persist()
    }

    /** 下载失败 → 附件标 failed。 */
    fun onDownloadFailed(fileId: String, error: String) {
        val msgId = "f_$fileId"
        // The failure is counted even if the bubble is no longer in the chat.
        diag.update { it.copy(lastError = error, downloadFailures = it.downloadFailures + 1) }
        updateChat(msgId) { m -> m.copy(attachments = m.attachments.map { if (it.fileId == fileId) it.copy(status = AttachmentStatus.FAILED, error = error) else it }) }
        persist()
    }

    // ── 审批提交 ───────────────────────────────────────────────────────────

    fun markApprovalSubmitted(id: String, choice: String, error: String? = null) {
        // Marks the card locally; a null error clears any earlier submit error.
        approvals.update { list ->
            list.map {
                if (it.id == id) it.copy(resolved = choice, localError = error)
                else it
            }
        }
    }

    // ── 通用 ──────────────────────────────────────────────────────────────

    fun markAllRead() = tasks.update { list -> list.map { it.copy(unread = false) } }

    /**
     * Reads the current snapshot; null when no row has that key.
     */
    fun taskFor(key: String): TaskItem? = tasks.value.find { it.key == key }

    // ── Internals ────────────────────────────────────────────────────────────

    private fun appendTimeline(key: String, entry: TimelineEntry) {
        // The cap drops the oldest entries once a key exceeds MAX_TIMELINE.
        timelines.update { m ->
            val list = m[key] ?: emptyList()
            val next = (list + entry).takeLast(MAX_TIMELINE)
            m + (key to next)
        }
    }

    /**
     * An existing key is replaced in place, keeping its list position, and forced unread; a new
     * key is prepended and the list cut to MAX_TASKS.
     */
    private fun upsertTask(task: TaskItem) {
        tasks.update { list ->
            val i = list.indexOfFirst { it.key == task.key }
            val next = if (i >= 0) list.toMutableList().also { it[i] = task.copy(unread = true) }
            else (listOf(task) + list)
            next.take(MAX_TASKS)
        }
    }

    /**
     * Changes status, time and summary of an existing row and marks it unread; a missing key gets
     * a generic run row at the front.
     */
    private fun upsertTaskStatus(key: String, status: String, updatedAt: Double, summary: String) {
        tasks.update { list ->
            val i = list.indexOfFirst { it.key == key }
            if (i >= 0) {
                list.toMutableList().also {
                    it[i] = it[i].copy(status = status, updatedAt = updatedAt, summary = summary, unread = true)
                }
            } else {
                listOf(TaskItem(
                    key = key, taskId = null, runId = null,
                    title = "回合", kind = "run", status = status,
                    startedAt = updatedAt, updatedAt = updatedAt, summary = summary,
                    unread = true,
                )) + list
            }
        }
    }

    /**
     * Frame timestamps are in seconds; a missing or zero ts falls back to local time.
     */
    private fun frameTime(f: Frame): Double = if (f.ts > 0) f.ts else System.currentTimeMillis() / 1000.0

    /**
     * Non-positive timestamps format to an empty string.
     */
    fun fmtTime(ts: Double): String {
        if (ts <= 0) return ""
        // A new formatter on each call, so no formatter state is shared between threads.
        val f = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
        // Values above 1e11 are read as milliseconds, others as seconds: 1.5e9 is multiplied by
        // 1000, while 1.5e12 is used as is.
        val ms = if (ts > 1e11) ts.toLong() else (ts * 1000).toLong()
        return f.format(Date(ms))
    }

    /** 会话气泡旁的时刻（「HH:mm」）。 */
    fun fmtClock(ts: Double): String {
        if (ts <= 0) return ""
        val ms = if (ts > 1e11) ts.toLong() else (ts * 1000).toLong()
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
    }

    // JSON 取值（缺键 → null）。
    private fun JSONObject?.numOrNull(k: String): Double? =
        if (this == null || !has(k) || isNull(k)) null else optDouble(k, Double.NaN).takeIf { !it.isNaN() }
    /**
     * Null for a missing section, a missing key or JSON null; otherwise optInt's result.
     */
    private fun JSONObject?.intOrNull(k: String): Int? =
        if (this == null || !has(k) || isNull(k)) null else optInt(k)
    private fun JSONObject?.longOrNull(k: String): Long? =
        if (this == null || !has(k) || isNull(k)) null else optLong(k)
    /**
     * The key's presence, not its value, decides between null and a string.
     */
    private fun strOrNull(f: Frame, k: String): String? = if (f.has(k)) f.str(k) else null

    /** 一条带附件消息的上传批次。 */
    private class Batch(val msgId: String, val text: String) {
        /**
         * Attachment ids not yet uploaded; onUploadDone sends once this is empty.
         */
        val waiting = LinkedHashSet<String>()
        /**
         * Uploaded attachments recorded by id as they finish.
         */
        val ready = LinkedHashMap<String, Attachment>()
        @Volatile
        var closed = false
    }
}
