/*
 * Checks, as plain unit tests, how Frame decodes a JSON frame, how ChatText merges streamed text,
 * and which NotifyPolicy mode each pair of silent and visible flags gives.
 */
package com.cytetia.uaa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Frame decoding, the chat stream's text rules and the notification policy. */
class TextRulesTest {
    @Test
    fun frameParseReadsShortTypeFirstAndFallsBackToTheWholeObject() {
        // The short key t wins over type. An empty task_id reads back as null, while the run_id r1
        // stays.
        val f = Frame.parse("""{"t":"run.delta","type":"x","seq":5,"ts":1.5,"run_id":"r1","task_id":"","payload":{"text":"hi"}}""")!!
        assertEquals("run.delta", f.type)
        assertEquals(5L to 1.5, f.seq to f.ts)
        assertEquals("r1" to null, f.runId to f.taskId)
        assertEquals("hi", f.str("text"))
        // With no payload object, fields are read from the top level of the frame.
        val flat = Frame.parse("""{"type":"file.chunk","file_id":"a","seq":2,"task_id":null}""")!!
        assertEquals("a" to 2, flat.str("file_id") to flat.int("seq"))
        assertNull(flat.taskId)
        assertFalse(flat.has("missing"))
        // A frame with neither t nor type, and text that isn't JSON, both give null.
        assertNull(Frame.parse("""{"payload":{}}"""))
        assertNull(Frame.parse("not json"))
    }

    @Test
    fun chatTextMergesOnlyNewTextAndKeepsHeartbeatsOut() {
        assertTrue(ChatText.isProgressNotice("  ⏳ Working… 30s"))
        assertFalse(ChatText.isProgressNotice("Working on it"))
        assertTrue(ChatText.alreadyHas("All done. OK", "OK"))
        assertFalse(ChatText.alreadyHas("OK then, moving on", "OK"))      // short: only as the tail
        val long = "the build finished without errors today"
        assertTrue(ChatText.alreadyHas("Report: $long.", long))           // long: contained anywhere
        // Text that the message already has gives null, so nothing is appended.
        assertNull(ChatText.mergeInto("a reply", "reply"))
        assertEquals("first\nsecond", ChatText.mergeInto(" first ", "second"))
        assertEquals("$long, and then more", ChatText.mergeInto(long, "$long, and then more")) // re-delivered with a new tail
        // A final text shorter than the streamed one leaves the streamed text in place, while one
        // that extends it replaces it.
        assertEquals("streamed text", ChatText.finalize("streamed text", "short"))
        assertEquals("the final answer", ChatText.finalize("the final", "the final answer"))
    }

    @Test
    fun notifyPolicySkipsWhileVisibleElseFollowsTheSilentSetting() {
        // While the app is visible, the result is SKIP whatever the silent flag says.
        assertEquals(NotifyPolicy.Mode.SKIP, NotifyPolicy.mode(silent = false, appVisible = true))
        assertEquals(NotifyPolicy.Mode.SKIP, NotifyPolicy.mode(silent = true, appVisible = true))
        assertEquals(NotifyPolicy.Mode.QUIET, NotifyPolicy.mode(silent = true, appVisible = false))
        assertEquals(NotifyPolicy.Mode.POPUP, NotifyPolicy.mode(silent = false, appVisible = false))
    }
}
