/*
 * Text rules for streamed chat replies: spotting heartbeat notices, deciding whether re-delivered
 * text is already present, appending only new text, and choosing between streamed and
 * authoritative final text.
 */
package com.cytetia.uaa

/**
 * Pure, Android-free helpers for the chat stream: merging re-delivered reply text and
 * not mistaking a progress heartbeat for the real final answer.
 */
object ChatText {
    private val PROGRESS_PREFIXES = listOf("⏳ Working", "⌛ Working", "⚠️ No activity")

    /**
     * True for the transient heartbeat/stall notices (e.g. "⏳ Working… 30s").
     * These should never replace a thread's answer.
     */
    fun isProgressNotice(text: String): Boolean {
        val t = text.trimStart()
        // Leading whitespace is ignored, and blank text is never a notice.
        return t.isNotEmpty() && PROGRESS_PREFIXES.any { t.startsWith(it) }
    }

    /**
     * Is [incoming] already present in [existing]? Compared after trimming. Short
     * incoming texts count only as an exact tail of [existing]; longer ones count when
     * [existing] contains them.
     */
    fun alreadyHas(existing: String, incoming: String): Boolean {
        val a = existing.trim(); val b = incoming.trim()
        if (b.isEmpty()) return true
        if (a.isEmpty()) return false
        // A short reply ("Done.", "OK") is easily a substring of longer text, so for
        // short texts only drop when they're the exact tail of what we have.
        if (b.length < 24) return a.endsWith(b)
        return a.contains(b)
    }

    /**
     * Append [incoming], separated, only when not already present; returns the new combined
     * text (just [incoming] when it holds all of the existing text), or null if it was already
     * there (no change).
     */
    fun mergeInto(existing: String, incoming: String, separator: String = "\n"): String? {
        val b = incoming.trim()
        // Returns null when there is nothing new; callers then leave the text unchanged.
        if (b.isEmpty() || alreadyHas(existing, b)) return null
        val a = existing.trim()
        return if (a.isEmpty() || b.contains(a)) b else "$a$separator$b"
    }

    /**
     * Finalize a streamed reply against the authoritative reply. The authoritative text is
     * used whenever it is non-empty and at least as long as what streamed; otherwise the
     * streamed [current] is kept.
     */
    fun finalize(current: String, finalText: String): String =
        if (finalText.isNotEmpty() && finalText.length >= current.length) finalText else current
}
