/*
 * Keeps one long-lived WsClient connection running inside a foreground service and posts the
 * approval and task notifications it reports. onCreate loads prefs, creates the notification
 * channels and attaches the shared Hub and FileTransfer to this service. Each onStartCommand first
 * re-enters the foreground, then creates, pairs or reconnects the single client depending on
 * pairing state. The client calls back into notifyApproval and notifyFinished. Approval buttons
 * fire broadcasts handled by NotificationActionReceiver, and task notification ids go into a
 * process-wide set so clearTaskNotes can cancel them from any Context.
 */
package com.cytetia.uaa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Collections
import java.util.LinkedHashSet

/**
 * 前台长连接服务。
 * - 常驻通知只作为服务存活标识，不承载业务事件。
 * - 任务完成通知走独立渠道，不复用前台服务渠道。
 * - 审批立即通知使用高重要性渠道和快捷按钮。
 */
class MobileService : Service() {

    /**
     * Assigned in onCreate; onStartCommand and notifyFinished read it, so they rely on onCreate
     * having run first.
     */
    private lateinit var prefs: Prefs
    /**
     * At most one client per service instance; null before the first paired or pairing start and
     * again after onDestroy.
     */
    private var client: WsClient? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs.get(this)
        createChannels()
        Hub.attachStore(ChatStore(this))
        // prefs must already be assigned here because the restored sequence comes from
        // prefs.lastSeq.
        Hub.restoreLastSeq(prefs.lastSeq)
        FileTransfer.attach(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command and before any connection work, because start() uses
        // startForegroundService, which requires startForeground soon after. Reusing ID_SERVICE
        // only replaces the same notification.
        startInForeground()
        // A non-empty token means a pairing is waiting to be used; empty means none.
        val pending = prefs.pendingToken
        // 未配对且没有待用的配对 token：不建立连接。
        if (!prefs.isPaired && pending.isEmpty()) {
            Hub.setLink(LinkState.IDLE, "未配对")
        } else {
            // With a client present: a pending token triggers pairNow, an offline client
            // reconnects, and an online client with no token is left alone.
            val existing = client
            if (existing == null) {
                // Bound references, so approval and task callbacks post notifications through this
                // service instance.
                client = WsClient(applicationContext, prefs, ::notifyApproval, ::notifyFinished)
                    .also {
                        // Published on Link so code outside the service reaches the same client;
                        // onDestroy clears it only while it still points here.
                        Link.client = it
                        // Set before start() so the first connection already carries the pairing
                        // token.
                        if (pending.isNotEmpty()) it.setPairingToken(pending)
                        it.start()
                    }
            } else if (pending.isNotEmpty()) {
                existing.pairNow(pending)
            } else if (!existing.isOnline()) {
                existing.reconnect()
            }
        }
        // After a kill the system may restart the service with a null intent; the intent is never
        // read, so that restart takes the same path.
        return START_STICKY   // 系统杀掉后尽量拉起
    }

    override fun onDestroy() {
        val old = client
        old?.stop(); client = null
        // The identity check leaves Link.client alone if it already points to a different client.
        if (Link.client === old) Link.client = null
        super.onDestroy()
    }

    // ── 前台通知（常驻，低存在感） ─────────────────────────────────────────

    private fun startInForeground() {
        // Fixed request code 0 with FLAG_UPDATE_CURRENT, so every call reuses one PendingIntent
        // that opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Loomi")
            .setContentText("保持与网关的长连接")
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(open)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 起需显式声明前台服务类型：此处为 specialUse。
            startForeground(ID_SERVICE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ID_SERVICE, n)
        }
    }

    // ── 通道 ───────────────────────────────────────────────────────────────

    private fun createChannels() {
        // If NotificationManager is unavailable, no channels are created. Creating an existing id
        // again is allowed and keeps the settings the user has changed.
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(NotificationChannel(
            CH_APPROVAL, getString(R.string.channel_approval), NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.channel_approval_desc)
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
        mgr.createNotificationChannel(NotificationChannel(
            CH_TASK, getString(R.string.channel_task), NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.channel_task_desc)
        })
        mgr.createNotificationChannel(NotificationChannel(
            CH_TASK_POP, getString(R.string.channel_task_pop), NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.channel_task_pop_desc)
            enableVibration(true)
            // Vibration timings alternate off and on in milliseconds: no delay, then two 120 ms
            // pulses with an 80 ms gap.
            vibrationPattern = longArrayOf(0, 120, 80, 120)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        })
        // Minimum importance matches PRIORITY_MIN on the persistent service notification.
        mgr.createNotificationChannel(NotificationChannel(
            CH_SERVICE, getString(R.string.channel_service), NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = getString(R.string.channel_service_desc)
        })
    }

    // ── 审批立即通知 ───────────────────────────────────────────────────────

    internal fun notifyApproval(card: ApprovalCard) {
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        // The request code and the notification id are both card.id.hashCode(), so each approval
        // gets its own intent, and a repeat for the same id replaces its notification.
        val open = PendingIntent.getActivity(
            this, card.id.hashCode(),
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("open_approval", card.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val b = NotificationCompat.Builder(this, CH_APPROVAL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("需要授权")
            .setContentText(card.command.take(180))
            .setStyle(NotificationCompat.BigTextStyle().bigText(card.command + if (card.description.isNotEmpty()) "\n" + card.description else ""))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(open)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // A button appears only for choices present on the card, always in the order once,
        // session, deny. Offsets 1–3 keep the three broadcasts distinct: an id hashing to 500
        // yields request codes 501, 502 and 503.
        if (card.choices.any { it.choice == "once" })
            b.addAction(0, "批准一次", actionIntent(card.id, "once", 1))
        if (card.choices.any { it.choice == "session" })
            b.addAction(0, "本会话允许", actionIntent(card.id, "session", 2))
        if (card.choices.any { it.choice == "deny" })
            b.addAction(0, "拒绝", actionIntent(card.id, "deny", 3))
        // NotificationActionReceiver cancels this same id after a successful submit.
        mgr.notify(card.id.hashCode(), b.build())
    }

    /**
     * The approval_id and choice extras are exactly what NotificationActionReceiver reads.
     */
    private fun actionIntent(approvalId: String, choice: String, req: Int): PendingIntent =
        PendingIntent.getBroadcast(
            this, approvalId.hashCode() + req,
            Intent(this, NotificationActionReceiver::class.java).apply {
                action = NotificationActionReceiver.ACTION_RESOLVE
                putExtra("approval_id", approvalId)
                putExtra("choice", choice)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // ── 任务完成等通知 ─────────────────────────────────────────────────────

    internal fun notifyFinished(task: TaskItem) {
        // Visible app gives SKIP; otherwise the silent setting picks QUIET, and POPUP is used only
        // when it is off.
        val mode = NotifyPolicy.mode(prefs.silentTaskNotifications, AppForeground.visible)
        if (mode == NotifyPolicy.Mode.SKIP) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        val failed = task.status == "failed"
        val popup = mode == NotifyPolicy.Mode.POPUP
        val body = task.summary.ifEmpty { task.title }
        // Keyed tasks replace earlier notifications for the same key; all tasks with an empty key
        // share ID_TASK 1001 and overwrite each other.
        val notifId = if (task.key.isNotEmpty()) task.key.hashCode() else ID_TASK
        val open = PendingIntent.getActivity(
            this, notifId,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("open_task", task.key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The channel decides importance on Android 8+, and setPriority covers older versions, so
        // both follow popup.
        val b = NotificationCompat.Builder(this, if (popup) CH_TASK_POP else CH_TASK)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(if (failed) "任务失败" else "任务完成")
            .setContentText(body.take(180))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSubText(task.title.take(60))
            .setPriority(if (popup) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentIntent(open)
            .addAction(0, "打开", open)
        // Popup uses default sound, vibration and lights; quiet mode suppresses alerts even on a
        // high channel.
        if (popup) b.setDefaults(NotificationCompat.DEFAULT_ALL) else b.setSilent(true)
        // notify() 可能抛异常（如通知权限被拒）：runCatching 兜住，只登记成功发出的 id。
        if (runCatching { mgr.notify(notifId, b.build()) }.isSuccess) taskNoteIds.add(notifId)
    }

    companion object {
        const val CH_SERVICE = "hermes_service"
        const val CH_APPROVAL = "hermes_approval"
        const val CH_TASK = "hermes_task"
        const val CH_TASK_POP = "hermes_task_pop"
        private const val ID_SERVICE = 1000
        private const val ID_TASK = 1001

        // 本服务发出的任务通知 id 登记簿，供 clearTaskNotes 一并撤销。
        private val taskNoteIds = Collections.synchronizedSet(LinkedHashSet<Int>())

        /**
         * Only ids posted in this process since it started are known here. The set's lock is held
         * while iterating, as a synchronizedSet requires, and each cancel is wrapped so one
         * failure does not skip the rest.
         */
        fun clearTaskNotes(context: Context) {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            synchronized(taskNoteIds) {
                taskNoteIds.forEach { runCatching { mgr.cancel(it) } }
                taskNoteIds.clear()
            }
        }

        fun start(context: Context) {
            val i = Intent(context, MobileService::class.java)
            // onStartCommand calls startForeground first, which a service launched this way must
            // do.
            ContextCompat.startForegroundService(context, i)
        }

        fun stop(context: Context) {
            // Leads to onDestroy, which stops the client.
            context.stopService(Intent(context, MobileService::class.java))
        }
    }
}
