/*
 * Drives the task list, the approval cards and the app's notifications end to end under
 * Robolectric, against the gateway that AppSession holds. Before each test the activity is
 * launched, paired through the UI with the gateway's url and token, and left until the session is
 * encrypted. Tests act through the Compose tree, or call Hub directly where the UI can't be used.
 * Because the gateway answers on its own threads, they then poll Hub's state flows with
 * AppHarness.await and read posted notifications from the shadow NotificationManager. Later steps
 * in a test rely on the Hub state that earlier ones left, such as the running count of finished
 * runs.
 */
package com.cytetia.uaa

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.cytetia.uaa.AppHarness.tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 任务 and 审批 tabs and the notifications, run from MainActivity against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class TasksApprovalsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val session = AppSession()
    /**
     * A getter, not a stored value, so each use reads whatever gateway the session holds at that
     * moment.
     */
    private val gateway get() = session.gateway
    private val nm get() = AppHarness.app.getSystemService(NotificationManager::class.java)

    /**
     * Every test starts paired and encrypted, because its later sends expect the gateway to answer
     * over the encrypted session.
     */
    @Before fun setUp() {
        session.launch()
        AppHarness.pairThroughUi(compose, gateway.url, gateway.token)
        AppHarness.awaitEncrypted()
    }

    /**
     * Switches to the 对话 tab first, so the input with the hint 说点什么… can be found from whichever
     * tab is showing.
     */
    private fun send(text: String) {
        compose.tab("对话").performClick()
        compose.onNodeWithText("说点什么…").performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    /**
     * n is the total of finished runs so far, not the number of new ones; the second approval
     * waits for 2. It also needs activeRun to be null, so no run may still be going.
     */
    private fun runsDone(n: Int) = AppHarness.await("$n finished runs") {
        Hub.chat.value.count { it.runId != null && it.status != Hub.Status.STREAMING } == n && Hub.activeRun.value == null
    }

    /**
     * Reads only what is posted now: a cancelled notification drops out, and the wait for the
     * cancelled approval depends on that.
     */
    private fun notifications(channel: String) = shadowOf(nm).allNotifications.filter { it.channelId == channel }

    /**
     * The lambda runs the lookup again on each poll, then once more for the result. It matches on
     * EXTRA_TEXT, which holds the command without its "$ " prefix.
     */
    private fun approvalNotification(command: String): Notification {
        val mine = { notifications(MobileService.CH_APPROVAL).find { it.extras.getString(Notification.EXTRA_TEXT) == command } }
        AppHarness.await("approval notification") { mine() != null }
        return mine()!!
    }

    @Test
    fun commandRaisesCardNotificationWithThreeButtonsAndBadgeAndTheTaskLeadsThere() {
        send("$ rm -rf build")
        AppHarness.await("card") { Hub.approvals.value.isNotEmpty() }
        // The titles come in the order of the gateway's choices: once, session, deny.
        assertEquals(listOf("批准一次", "本会话允许", "拒绝"), approvalNotification("rm -rf build").actions.map { it.title.toString() })
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists() // the badge
        compose.tab("任务").performClick()
        compose.onNodeWithText("待审批").assertExists()
        // The 去审批 button on the waiting task must switch to the 审批 tab and show that command and
        // its description.
        compose.onNodeWithText("去审批").performClick()
        compose.tab("审批").assertIsSelected()
        compose.onNodeWithText("rm -rf build").assertExists()
        compose.onNodeWithText("替身网关只回显，不执行命令").assertExists()
    }

    @Test
    fun approvalsResolveFromCardAndFromNotificationButton() {
        send("$ make a")
        AppHarness.await("first card") { Hub.approvals.value.size == 1 }
        compose.tab("审批").performClick()
        compose.onNodeWithText("批准一次").performClick()
        runsDone(1)
        assertEquals("once", Hub.approvals.value.single().resolved)
        compose.onNodeWithText("已处理：批准一次").assertExists()

        send("$ make b")
        val button = approvalNotification("make b").actions.single { it.title == "本会话允许" }
        button.actionIntent.send()
        runsDone(2)
        AppHarness.await("its notification cancelled") {
            notifications(MobileService.CH_APPROVAL).none { it.extras.getString(Notification.EXTRA_TEXT) == "make b" }
        }
        // After two approvals, first() is the "make b" card, so the newest card comes first in the
        // list.
        val card = Hub.approvals.value.first()
        assertEquals("make b" to "session", card.command to card.resolved)
        assertEquals(null, card.localError)
        // The gateway's reply after an approval has the form 已批准（choice）, followed by the command.
        assertTrue(Hub.chat.value.last().text.startsWith("已批准（session）"))
    }

    @Test
    fun taskListShowsRunsAndTimelineAndResumeStartsANewRun() {
        send("整理一下")
        runsDone(1)
        compose.tab("任务").performClick()
        compose.onNodeWithText("全部已读").performClick()
        assertTrue(Hub.tasks.value.none { it.unread })
        compose.onNodeWithText("收到：整理一下").performClick() // the title comes from the answer's start
        compose.onNodeWithText("返回").assertExists()
        compose.onNodeWithText("开始执行（echo）").assertExists()
        // 继续 resumes the run with the text 继续. The gateway starts a second run under the same
        // task, so Hub.tasks then holds two entries that share one taskId, and the timeline gains
        // 收到：继续.
        compose.onNodeWithText("继续").performClick()
        AppHarness.await("resumed run") { Hub.tasks.value.size == 2 && Hub.tasks.value.all { it.status == "completed" } }
        assertEquals(1, Hub.tasks.value.map { it.taskId }.distinct().size)
        assertTrue(Hub.timelines.value.values.any { tl -> tl.any { it.text == "收到：继续" } })
    }

    @Test
    fun cancelFromTheTaskEndsItsRun() {
        // The text is made long so the run is still streaming when 取消 is pressed. The gateway's
        // reply is 收到： plus 160 characters, which is 163 characters. It goes out in 8-character
        // pieces with a pause after each, so there are 21 pieces.
        send("慢慢说，".repeat(40))
        // The wait includes a non-empty summary, so the row under 进行中 exists before it is clicked.
        AppHarness.await("running") { Hub.tasks.value.any { it.status == "running" && it.summary.isNotEmpty() } }
        compose.tab("任务").performClick()
        compose.onNodeWithText("进行中").performClick()
        compose.onNodeWithText("取消").performClick()
        AppHarness.await("cancelled") { Hub.tasks.value.single().status == "cancelled" }
        compose.onNodeWithText("已取消", substring = true).assertExists()
    }

    @Test
    fun refreshBringsTheGatewaysTaskList() {
        send("昨天的任务")
        runsDone(1)
        val taskId = Hub.tasks.value.single().taskId
        // A new process starts with an empty task list, shown as 暂无任务. awaitEncrypted then checks
        // that the app reconnects with its saved pairing. Only 刷新 fetches the gateway's tasks.
        session.scenario.close()
        AppHarness.newProcess()
        session.launch()
        AppHarness.awaitEncrypted("resumed")
        compose.tab("任务").performClick()
        compose.onNodeWithText("暂无任务").assertExists()
        compose.onNodeWithText("刷新").performClick()
        AppHarness.await("task list") { Hub.tasks.value.isNotEmpty() }
        // The key is the gateway's task id with the prefix sess_. The title is the message itself,
        // because the gateway takes the first 30 characters of the text.
        assertEquals("sess_$taskId", Hub.tasks.value.single().key)
        compose.onNodeWithText("昨天的任务").assertExists()
    }

    @Test
    fun finishedTaskNotifiesOnlyInBackgroundAndOpensThatTask() {
        send("在前台")
        runsDone(1)
        // a round trip on the same socket: its answer is handled after the run's end (and its notification)
        Hub.requestSystemInfo()
        AppHarness.await("round trip") { Hub.systemInfo.value.data != null }
        session.scenario.moveToState(Lifecycle.State.CREATED) // the app goes to the background
        // The activity is only CREATED, so the Compose UI isn't used and the message goes through
        // Hub.
        Hub.chatSend("在后台")
        AppHarness.await("popup") { notifications(MobileService.CH_TASK_POP).isNotEmpty() }
        val note = notifications(MobileService.CH_TASK_POP).single() // none for the run seen in the foreground
        assertEquals("任务完成", note.extras.getString(Notification.EXTRA_TITLE))
        Hub.chatSend("/notify 部署完成") // a notification frame notifies the same way
        AppHarness.await("notification frame") {
            notifications(MobileService.CH_TASK_POP).any { it.extras.getString(Notification.EXTRA_TEXT) == "部署完成" }
        }
        session.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(notifications(MobileService.CH_TASK_POP).isEmpty()) // cleared on resume
        // The content intent is read from its shadow after the activity is closed. It must carry
        // the latest run's id as open_task, and relaunching with it opens that task on the 任务 tab.
        session.scenario.close()
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(Hub.chat.value.last { it.runId != null }.runId, open.getStringExtra("open_task"))
        session.launch(open)
        compose.tab("任务").assertIsSelected()
        compose.onNodeWithText("返回").assertExists()
        compose.onNodeWithText("开始执行（echo）").assertExists()
    }
}
