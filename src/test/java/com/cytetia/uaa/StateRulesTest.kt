/*
 * Calls Hub, ChatStore, Prefs and FileTransfer directly with hand-made Frame objects and no
 * socket, so each rule is checked on its own. Hub.onFrame returns whether a frame was taken. The
 * results are read from Hub's flows, its diag counters and fields the test writes directly or
 * reaches by reflection. Time-based rules are driven by moving stored timestamps back and letting
 * AppHarness.await step the clock.
 */
package com.cytetia.uaa

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hub's frame and ack rules, the stored transcript and secrets, and the download checks. */
@RunWith(RobolectricTestRunner::class)
class StateRulesTest {
    @Before fun setUp() = AppHarness.fresh()

    /**
     * Only the type, seq, payload, run and task vary between calls, and the other Frame fields
     * stay fixed.
     */
    private fun frame(type: String, seq: Long = 0, payload: JSONObject = JSONObject(), run: String? = null, task: String? = null) =
        Frame(seq, 1.7e9, type, task, run, "", payload)

    @Test
    fun staleSequencesAreDroppedUntilEightInARowRealignAFreshSocket() {
        assertTrue(Hub.onFrame(frame("run.delta", 120), null))
        // Seq 118 after 120 is stale and is counted once in dropped. The ack at seq 3 is still
        // taken and leaves lastSeq at 120.
        assertFalse(Hub.onFrame(frame("run.delta", 118), null))
        assertTrue(Hub.onFrame(frame("ack", 3), null)) // acks carry no event sequence
        assertEquals(120L to 1L, Hub.lastSeq to Hub.diag.value.dropped)

        Hub.onConnectionEstablished() // the gateway restarted its counter
        // After the new connection, low sequences are still dropped at first. Seven in a row are
        // refused and the eighth is taken, which sets lastSeq to 8.
        repeat(7) { assertFalse(Hub.onFrame(frame("run.delta", it + 1L), null)) }
        assertTrue(Hub.onFrame(frame("run.delta", 8), null))
        assertEquals(8L, Hub.lastSeq)

        Hub.onConnectionEstablished()
        assertTrue(Hub.onFrame(frame("run.delta", 9), null)) // a fresh frame: no realignment on this socket
        // Because seq 9 was accepted on this socket, later low frames stay dropped however many
        // arrive, and lastSeq stays at 9.
        repeat(8) { assertFalse(Hub.onFrame(frame("run.delta", 2), null)) }
        assertEquals(9L, Hub.lastSeq)
    }

    @Test
    fun acksMatchByRequestIdElseTheOldestSendAndIgnoreRunAcks() {
        Hub.chat.value = listOf("u1", "u2", "u3").map { ChatMsg(it, Hub.Role.USER, it, 1.0, Hub.Status.SENDING) }
        // pendingAcks is private, so reflection fills it with each message id mapped to itself as
        // the request id.
        val pending = Hub::class.java.getDeclaredField("pendingAcks").apply { isAccessible = true }.get(null) as MutableMap<String, String>
        listOf("u1", "u2", "u3").forEach { pending[it] = it }
        // The session.send ack with request_id u3 marks u3 SENT. The run.resume ack and the ack
        // carrying only run_id change nothing. The bare ack falls back to the oldest SENDING
        // message, u1. That gives one match and one fallback, and u2 stays SENDING.
        Hub.onFrame(frame("ack", payload = JSONObject().put("action", "session.send").put("request_id", "u3")), null)
        Hub.onFrame(frame("ack", payload = JSONObject().put("action", "run.resume").put("request_id", "u2")), null)
        Hub.onFrame(frame("ack", payload = JSONObject().put("run_id", "r9")), null)
        Hub.onFrame(frame("ack"), null)
        assertEquals(listOf(Hub.Status.SENT, Hub.Status.SENDING, Hub.Status.SENT), Hub.chat.value.map { it.status })
        assertEquals(1L to 1L, Hub.diag.value.acksMatched to Hub.diag.value.acksByFallback)
    }

    @Test
    fun resolvedApprovalMatchesByIdElseOpenCardsOfItsTask() {
        val choices = listOf(ApprovalChoice("批准一次", "once", "primary"))
        for ((id, task) in listOf("a1" to "t1", "a2" to "t1", "a3" to "t2")) {
            // Cards a1 and a2 share task t1 and a3 is on task t2. Each card gets one choice that
            // has no label.
            Hub.onFrame(frame("approval.required", payload = JSONObject().put("approval_id", id).put("command", "ls")
                .put("choices", org.json.JSONArray().put(JSONObject().put("choice", "once"))), task = task), null)
        }
        assertEquals(choices.map { it.choice }, Hub.approvals.value.first().choices.map { it.choice })
        assertEquals("once", Hub.approvals.value.first().choices.single().label) // no label: the choice shows
        Hub.onFrame(frame("approval.resolved", payload = JSONObject().put("approval_id", "a3").put("choice", "deny")), null)
        // a3 resolves by its id. This resolution has no id but has task t1, so it closes every
        // open card of t1, and a1 and a2 both take session.
        Hub.onFrame(frame("approval.resolved", payload = JSONObject().put("choice", "session"), task = "t1"), null)
        assertEquals(mapOf("a1" to "session", "a2" to "session", "a3" to "deny"), Hub.approvals.value.associate { it.id to it.resolved })
        // Task t2 stays waiting_approval even after its card has been resolved.
        assertEquals("waiting_approval", Hub.taskFor("t2")!!.status)
    }

    @Test
    fun quietWatchdogEndsASilentTurnAndThenItsTask() {
        Hub.attachStore(ChatStore(AppHarness.app))
        Hub.chatSend("hi") // offline: fails, but opens the window that binds the next run
        Hub.onFrame(frame("run.started", 1, run = "r1", task = "t1"), null)
        Hub.onFrame(frame("run.delta", 2, JSONObject().put("text", "半句"), run = "r1", task = "t1"), null)
        // run.started and the delta bind r1 to the turn that just opened, and r1 becomes the
        // active run.
        assertEquals("r1", Hub.activeRun.value)
        // quiet for 41 s (the app reads the wall clock; the looper's clock is moved on)
        Hub.activeTouchedMs = System.currentTimeMillis() - 41_000
        AppHarness.await("turn closed", stepMs = 10_000) { Hub.activeRun.value == null }
        // After 41 s of quiet the watchdog ends the turn. The partial text is kept and marked
        // DONE, while the task is still running.
        assertEquals("半句" to Hub.Status.DONE, Hub.chat.value.last().let { it.text to it.status })
        assertEquals("running", Hub.taskFor("r1")!!.status)
        // The task's own timestamp lives in taskTouched and is written under synchronized(Hub).
        // Moved back 121 s, the task closes as completed.
        synchronized(Hub) { Hub.taskTouched["r1"] = System.currentTimeMillis() - 121_000 }
        AppHarness.await("task closed", stepMs = 10_000) { Hub.taskFor("r1")!!.status == "completed" }
    }

    @Test
    fun transcriptRoundTripsEncryptedFinishesOpenStatesAndDropsBadRows() {
        val store = ChatStore(AppHarness.app)
        // An attachment that is still UPLOADING when saved comes back FAILED, with nothing else
        // changed.
        val uploading = Attachment("a", "p.png", "image/png", 3, "image", uri = "content://x/p", status = AttachmentStatus.UPLOADING)
        store.save(listOf(
            ChatMsg("u", Hub.Role.USER, "秘密的话", 1.0, Hub.Status.SENDING, requestId = "u"),
            ChatMsg("a", Hub.Role.ASSISTANT, "回答", 2.0, Hub.Status.STREAMING, runId = "r", toolCount = 2),
            ChatMsg("d", Hub.Role.DIVIDER, "新会话", 3.0),
            ChatMsg("p", Hub.Role.USER, "", 4.0, attachments = listOf(uploading)),
            ChatMsg("e", Hub.Role.USER, "", 5.0),
            ChatMsg("x", "system", "内部", 6.0),
            ChatMsg("dd", Hub.Role.DIVIDER, "", 7.0),
        ))
        val raw = File(AppHarness.app.filesDir, "chat.json").readText()
        // The file on disk is read raw, and the user's text must not appear in it.
        assertFalse(raw.contains("秘密"))
        val back = store.load()
        // Row e (empty text, no attachments), row x (the role system) and row dd (an empty
        // divider) are dropped. Row p stays because it has an attachment.
        assertEquals(listOf("u", "a", "d", "p"), back.map { it.id })
        // Open states are finished on load: SENDING becomes sent and STREAMING becomes done.
        assertEquals(listOf("sent", "done", "done", "done"), back.map { it.status })
        assertEquals("r" to 2, back[1].runId to back[1].toolCount)
        assertEquals(uploading.copy(status = AttachmentStatus.FAILED), back[3].attachments.single())
        store.clear()
        assertEquals(emptyList<ChatMsg>(), store.load())
    }

    @Test
    fun credentialIsKeptWrappedAndAnUnreadableOneMeansUnpaired() {
        val prefs = Prefs.get(AppHarness.app)
        prefs.wsUrl = "ws://127.0.0.1:1/ws"; prefs.deviceId = "dev_1"; prefs.credential = "c-123"
        val sp = AppHarness.app.getSharedPreferences("hermes_mobile", 0)
        // The stored form under credential_enc does not contain the plain credential.
        assertFalse(sp.getString("credential_enc", "")!!.contains("c-123"))
        assertTrue(prefs.isPaired)
        // A well-formed blob that Prefs cannot turn back into a credential reads as an empty
        // credential, which means unpaired.
        sp.edit().putString("credential_enc", """{"v":1,"iv":"AAAAAAAAAAAAAAAA","ct":"AAAAAAAAAAAAAAAAAAAAAA=="}""").commit()
        assertEquals("", prefs.credential)
        assertFalse(prefs.isPaired)
        prefs.credential = "c-456"
        // forget clears both the URL and the credential.
        prefs.forget()
        assertEquals("" to "", prefs.wsUrl to prefs.credential)
    }

    @Test
    fun downloadsCheckOrderAndSha256AndLandUnderSanitizedNames() {
        FileTransfer.attach(AppHarness.app)
        // These local helpers send the three frames a download uses. file.msg declares the name,
        // size and sha256, file.chunk carries numbered base64 data, and file.end closes the
        // download.
        fun msg(id: String, sha: String) = FileTransfer.onFrame(frame("file.msg", payload = JSONObject()
            .put("file_id", id).put("name", "../../etc/a..b.txt").put("mime", "text/plain").put("size", 4).put("sha256", sha)))
        fun chunk(id: String, seq: Int, data: String) = FileTransfer.onFrame(frame("file.chunk", payload = JSONObject()
            .put("file_id", id).put("seq", seq).put("data", LmpCrypto.b64(data.toByteArray()))))
        fun end(id: String) = FileTransfer.onFrame(frame("file.end", payload = JSONObject().put("file_id", id)))
        // Each download shows as a message with the id f_ plus its file id, holding a single
        // attachment.
        val att = { id: String -> Hub.chat.value.single { it.id == "f_$id" }.attachments.single() }

        msg("ok", LmpCrypto.sha256Hex("abcd".toByteArray())); chunk("ok", 0, "ab"); chunk("ok", 1, "cd"); end("ok")
        assertEquals(AttachmentStatus.READY, att("ok").status)
        // The stored name is the file id, a dash and the sanitized name. Directory parts are
        // stripped and .. becomes _, so ../../etc/a..b.txt lands as ok-a_b.txt inside the
        // attachments directory.
        assertEquals(File(FileTransfer.attachmentsDir(AppHarness.app), "ok-a_b.txt").absolutePath, att("ok").path)
        assertEquals("abcd", File(att("ok").path!!).readText())

        // Starting at chunk 1 is refused at once, and the error names the expected and the
        // received number.
        msg("gap", ""); chunk("gap", 1, "cd")
        assertEquals("分片乱序（期望 0，收到 1）", att("gap").error)
        // The bytes of bad do not hash to the declared sha256, so file.end marks it FAILED.
        msg("bad", LmpCrypto.sha256Hex("zzzz".toByteArray())); chunk("bad", 0, "abcd"); end("bad")
        assertEquals("sha256 校验失败" to AttachmentStatus.FAILED, att("bad").error to att("bad").status)
        // no size declared: the file is cut off once it passes the 64 MiB cap
        FileTransfer.onFrame(frame("file.msg", payload = JSONObject().put("file_id", "big").put("name", "big.bin")))
        // Each chunk is 524 288 bytes (512 KiB), and 128 of them fill 64 MiB exactly, so the 129th
        // chunk crosses the cap.
        val part = "x".repeat(524_288)
        repeat(129) { chunk("big", it, part) }
        assertEquals("文件超过 64 MiB 上限", att("big").error)
        // A name that sanitizes to nothing falls back to file, and a Windows path keeps only its
        // last part.
        assertEquals("file", FileTransfer.sanitizeName("/"))
        assertEquals("a_b.txt", FileTransfer.sanitizeName("C:\\tmp\\../a..b.txt"))
        // No .tmp_ file is left behind after the finished, refused and oversized downloads.
        assertNull(FileTransfer.attachmentsDir(AppHarness.app).listFiles()!!.find { it.name.startsWith(".tmp_") })
    }
}
