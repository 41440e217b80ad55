/*
 * Drives the 对话 tab of MainActivity end to end against the gateway that AppSession provides. Each
 * test pairs through the UI and sends through the text field and the 发送 button. It then waits on
 * Hub's chat and activeRun flows and checks both Hub state and the composed nodes. Attachments go
 * through the real ACTION_OPEN_DOCUMENT path, with the picker result fed back by Robolectric's
 * shadow activity. Files the gateway sends back are opened and shared through chooser intents, and
 * the content URIs in those intents are read back byte for byte.
 */
package com.cytetia.uaa

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.cytetia.uaa.AppHarness.tab
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The 对话 tab, run from MainActivity against the stand-in gateway (native graphics: images are drawn). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * createEmptyComposeRule launches nothing itself, so the activity it finds is the one
     * session.launch starts in setUp.
     */
    @get:Rule val session = AppSession()
    private val gateway get() = session.gateway

    @Before fun setUp() { session.launch() }

    /**
     * awaitEncrypted follows the UI pairing so that a send made right afterwards does not reach a
     * link that is still handshaking.
     */
    private fun pair() {
        AppHarness.pairThroughUi(compose, gateway.url, gateway.token)
        AppHarness.awaitEncrypted()
    }

    private fun send(text: String) {
        compose.onNodeWithText("说点什么…").performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    /**
     * Only assistant bubbles count here, so user messages and dividers are left out.
     */
    private fun assistant() = Hub.chat.value.filter { it.role == Hub.Role.ASSISTANT }

    /**
     * The count must equal n exactly, each answer must be bound to a run and DONE, and activeRun
     * must be cleared, so the next send never starts while a run is still open.
     */
    private fun awaitAnswers(n: Int) = AppHarness.await("$n answers") {
        assistant().count { it.runId != null && it.status == Hub.Status.DONE } == n && Hub.activeRun.value == null
    }

    @Test
    fun twoMessagesEachGetTheirStreamedAnswer() {
        pair()
        send("第一句")
        awaitAnswers(1)
        send("第二句")
        awaitAnswers(2)
        compose.onNodeWithText("收到：第一句").assertExists()
        compose.onNodeWithText("收到：第二句").assertExists()
        // Hub.Role values compare equal to the plain strings user and assistant, which is why a
        // list of literals can be checked against the roles.
        assertEquals(listOf("user", "assistant", "user", "assistant"), Hub.chat.value.map { it.role })
    }

    @Test
    fun offlineSendFailsAndItsRetryGoesThroughOnceOnline() {
        // Nothing is paired yet, so this send fails at once with 未连接. The message stays in the
        // list with a 重试 button.
        compose.tab("对话").performClick()
        send("离线时发的")
        compose.onNodeWithText("失败：未连接", substring = true).assertExists()
        pair()
        compose.tab("对话").performClick()
        compose.onNodeWithText("重试").performClick()
        awaitAnswers(1)
        // After the retry, the original message is still first in the list and is now SENT.
        assertEquals(Hub.Status.SENT, Hub.chat.value.first().status)
        compose.onNodeWithText("收到：离线时发的").assertExists()
    }

    @Test
    fun stopEndsARunningAnswer() {
        pair()
        // Twenty repeats make the echoed answer long enough that it is still streaming when 停止 is
        // pressed.
        val long = "一段很长很长的话，".repeat(20)
        send(long)
        AppHarness.await("streaming") { assistant().any { it.text.isNotEmpty() } }
        compose.onNodeWithText("停止").performClick()
        AppHarness.await("cancelled") { assistant().firstOrNull()?.status == Hub.Status.CANCELLED }
        // The cancelled answer must be shorter than the full echo (收到： plus the input), which
        // shows the stream was cut off and not just relabelled.
        assertTrue(assistant().first().text.length < "收到：$long".length)
        compose.onNodeWithText("已停止", substring = true).assertExists()
        // Once the run is cancelled the 发送 button is back in place of 停止.
        compose.onNodeWithText("发送").assertExists()
    }

    @Test
    fun newSessionShowsDividerAndClearEmptiesTheList() {
        pair()
        send("旧话题")
        awaitAnswers(1)
        // 新会话 appends a DIVIDER entry and keeps the old messages. Only 清空 empties the list, and
        // the old answer leaves the screen with it.
        compose.onNodeWithText("新会话").performClick()
        assertEquals(Hub.Role.DIVIDER, Hub.chat.value.last().role)
        compose.onNodeWithText("—— 新会话", substring = true).assertExists()
        compose.onNodeWithText("清空").performClick()
        assertEquals(emptyList<ChatMsg>(), Hub.chat.value)
        compose.onNodeWithText("收到：旧话题").assertDoesNotExist()
    }

    /** Picks [file] through the system picker the 附件 button opens. */
    private fun pick(file: File) {
        compose.onNodeWithText("附件").performClick()
        // The 附件 click must have started ACTION_OPEN_DOCUMENT for a result. The shadow then
        // returns RESULT_OK with a URI for the file, as if the user had picked it.
        session.scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().setData(AttachmentOpener.uriFor(a, file.absolutePath)))
        }
        // The picked file's name must show before anything is sent.
        compose.onNodeWithText(file.name).assertExists()
    }

    /**
     * Creates the attachments directory if needed and writes the bytes there, giving
     * AttachmentOpener.uriFor a real path to turn into a URI.
     */
    private fun pickable(name: String, bytes: ByteArray) =
        File(FileTransfer.attachmentsDir(AppHarness.app).apply { mkdirs() }, name).apply { writeBytes(bytes) }

    @Test
    fun pickedFileUploadsAndTheMessageGoesWithItsFileId() {
        pair()
        compose.tab("对话").performClick()
        pick(pickable("notes.txt", "手机上的笔记".toByteArray()))
        send("看看这个")
        awaitAnswers(1)
        val att = Hub.chat.value.first().attachments.single()
        assertEquals(AttachmentStatus.READY, att.status)
        // The upload gives the attachment an id with the file_ prefix, and the sent message
        // carries that id.
        assertTrue(att.fileId!!.startsWith("file_"))
        // Two READY attachments are expected: the uploaded one on the user message and the copy
        // the gateway sends back.
        AppHarness.await("file back") { Hub.chat.value.flatMap { it.attachments }.count { it.status == AttachmentStatus.READY } == 2 }
        // 手机上的笔记 is six characters of three UTF-8 bytes each, 18 bytes in all, and both size lines
        // round this up to 1 KB.
        compose.onAllNodesWithText("notes.txt · 1 KB", substring = true).assertCountEquals(2) // 18 bytes, rounded up
        compose.onAllNodesWithText("打开").assertCountEquals(1) // only the file sent back is on the phone
        // the stand-in names the files it found by the ids the message carried
        assertTrue(assistant().first().text.endsWith("附件：notes.txt"))
    }

    @Test
    fun removingAQueuedAttachmentStillSendsTheMessageWithTheRest() {
        pair()
        val atts = listOf("a.txt", "b.txt").map {
            // Builds the two attachments straight from URIs, skipping the picker, then sends with
            // Hub.chatSend over a link that is already encrypted.
            AttachmentPicker.fromUri(AppHarness.app, AttachmentOpener.uriFor(AppHarness.app, pickable(it, it.toByteArray()).absolutePath))
        }
        Hub.chatSend("两个附件", atts)
        val sent = Hub.chat.value.last()
        Hub.removePendingAttachment(sent.id, atts[1].id) // still queued behind a.txt
        awaitAnswers(1)
        // Only a.txt is left on the sent message, the message is SENT and the answer names only
        // a.txt. Removing b.txt before its upload therefore neither blocks the send nor fails it.
        assertEquals(listOf("a.txt"), Hub.chat.value.first().attachments.map { it.name })
        assertEquals(Hub.Status.SENT, Hub.chat.value.first().status)
        assertTrue(assistant().first().text.endsWith("附件：a.txt"))
    }

    @Test
    fun fileSentBackArrivesShowsOpensAndShares() {
        pair()
        compose.tab("对话").performClick()
        // Encodes a real 8×8 PNG so that the thumbnail has an image it can decode and draw.
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pick(pickable("pic.png", png))
        send("回传图片")
        // A file sent back carries an id with the back_ prefix, and the wait is for such an
        // attachment to become READY.
        AppHarness.await("file back") { Hub.chat.value.any { m -> m.attachments.any { it.fileId.orEmpty().startsWith("back_") && it.status == AttachmentStatus.READY } } }
        val back = Hub.chat.value.flatMap { it.attachments }.single { it.fileId.orEmpty().startsWith("back_") }
        assertTrue(File(back.path!!).readBytes().contentEquals(png))
        // The copy has the same bytes as the picked PNG but a different path, so it was written
        // from the download rather than pointing at the original.
        assertNotEquals(FileTransfer.attachmentsDir(AppHarness.app).absolutePath + "/pic.png", back.path)
        compose.onNodeWithText("回传：pic.png").assertExists()
        AppHarness.await("thumbnail") { compose.onAllNodesWithContentDescription("缩略图").fetchSemanticsNodes().size == 1 }
        // Each button opens a chooser whose EXTRA_INTENT holds the real intent: ACTION_VIEW for 打开
        // and ACTION_SEND for 分享.
        for ((button, action) in listOf("打开" to Intent.ACTION_VIEW, "分享" to Intent.ACTION_SEND)) {
            compose.onAllNodesWithText(button).onLast().performClick() // the bubble of the file sent back
            val chooser = shadowOf(AppHarness.app).nextStartedActivity
            val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(action, inner.action)
            // VIEW carries the URI as its data and SEND carries it in EXTRA_STREAM. Either way the
            // URI must use the com.cytetia.uaa.files authority and read back the PNG's bytes.
            val uri = inner.data ?: inner.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
            assertEquals("com.cytetia.uaa.files", uri.authority)
            AppHarness.app.contentResolver.openInputStream(uri)!!.use { assertTrue(it.readBytes().contentEquals(png)) }
        }
    }

    @Test
    fun conversationComesBackAfterRestart() {
        pair()
        send("记住我")
        awaitAnswers(1)
        // Waits until ChatStore holds both the message and its answer, so the restart has
        // something to load.
        AppHarness.await("saved") { ChatStore(AppHarness.app).load().map { it.text } == listOf("记住我", "收到：记住我") }
        session.scenario.close()
        MobileService.stop(AppHarness.app)
        AppHarness.await("stopped") { Link.client == null }
        // The service is stopped, Link.client is awaited until null and newProcess runs, which
        // leaves Hub's chat empty. Messages that show after the relaunch can then only come from
        // ChatStore.
        AppHarness.newProcess()
        assertEquals(emptyList<ChatMsg>(), Hub.chat.value)
        session.launch()
        compose.tab("对话").assertExists()
        compose.onNodeWithText("收到：记住我").assertExists()
        compose.onNodeWithText("记住我").assertExists()
    }
}
