/*
 * Persists the chat transcript as one encrypted JSON array in the app's private files directory
 * and rebuilds `ChatMsg` lists from it. `save` serialises the newest messages and their
 * attachments, encrypts the text through `SecretStore`, then swaps a temp file into place. `load`
 * reads, decrypts and parses the file, and skips rows it cannot use. Every read, write and delete
 * of the file happens under one shared lock. Every failure ends quietly, with an empty list or no
 * write, so callers never see an exception.
 */
package com.cytetia.uaa

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * On-disk persistence for the chat transcript. Stored as `chat.json` in the app's
 * private filesDir and encrypted at rest by [SecretStore].
 *
 * Only user / assistant / divider messages are restored; `sending` / `streaming`
 * statuses are turned into final ones on load.
 */
class ChatStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    private val secrets = SecretStore.get(context)
    /**
     * Guards the data file and its temp file. Encryption in `save` runs before the lock is taken,
     * so only the disk work is serialised.
     */
    private val lock = Any()

    /**
     * Any failure gives an empty list and leaves the file as it is: a missing, unreadable, empty,
     * undecryptable or malformed file.
     */
    fun load(): List<ChatMsg> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        val raw = try { file.readText() } catch (_: Exception) { return emptyList() }
        if (raw.isEmpty()) return emptyList()
        // Content that `isWrapped` does not recognise is parsed as it stands.
        val plain = if (secrets.isWrapped(raw)) secrets.unwrap(raw) else raw
        // Empty means unwrap() couldn't decrypt. The file is kept, so a transient
        // failure never erases the saved conversation.
        if (plain.isEmpty()) return emptyList()
        return try {
            val arr = JSONArray(plain)
            buildList {
                // Rows are filtered one by one, so a non-object entry or a rejected message drops
                // only that row and not the whole transcript.
                for (i in 0 until arr.length()) parse(arr.optJSONObject(i))?.let { add(it) }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Persists the most recent [MAX_MESSAGES] messages, encrypted. */
    fun save(messages: List<ChatMsg>) {
        val arr = JSONArray()
        // With 450 messages, the first 50 are dropped and the newest 400 are written.
        for (m in messages.takeLast(MAX_MESSAGES)) {
            arr.put(JSONObject().apply {
                put("id", m.id)
                put("role", m.role)
                // Bodies are cut by characters, so a 9000-character reply is stored as its first
                // 8000.
                put("text", m.text.take(MAX_TEXT))
                put("ts", m.ts)
                put("status", m.status)
                put("toolCount", m.toolCount)
                // Optional ids are written only when they are present, and `parse` maps an absent
                // key back to null.
                m.runId?.let { put("runId", it) }
                m.taskId?.let { put("taskId", it) }
                m.requestId?.let { put("requestId", it) }
                // The key is written only for a non-empty list, so `parse` can treat its presence
                // as "has attachments".
                if (m.attachments.isNotEmpty()) put("attachments", encodeAttachments(m.attachments))
            })
        }
        val ciphertext = secrets.wrap(arr.toString())
        // Never overwrite the existing file with an empty or plaintext fallback payload.
        if (ciphertext.isEmpty() || ciphertext.startsWith(SecretStore.PLAIN_PREFIX)) return
        synchronized(lock) {
            try {
                val tmp = File(file.parentFile, "$FILE_NAME.tmp")
                // If writing the temp file throws, the existing transcript is never touched.
                // Exceptions are swallowed, so a save is best-effort.
                tmp.writeText(ciphertext)
                if (file.exists()) file.delete()
                tmp.renameTo(file)
            } catch (_: Exception) {}
        }
    }

    /** Wipes the persisted transcript and any leftover temp file. */
    fun clear() {
        synchronized(lock) { try { file.delete() } catch (_: Exception) {}; try { File(file.parentFile, "$FILE_NAME.tmp").delete() } catch (_: Exception) {} }
    }

    // ---------------- attachment codec ----------------
    //
    // An "uploading" / "downloading" status at write time can't still be in flight
    // on reload, so it is written as "failed". The local `uri` and `path` are kept.
    private fun encodeAttachments(list: List<Attachment>): JSONArray {
        val arr = JSONArray()
        for (a in list) {
            val status = when (a.status) {
                AttachmentStatus.UPLOADING, AttachmentStatus.DOWNLOADING -> AttachmentStatus.FAILED
                else -> a.status
            }
            arr.put(JSONObject().apply {
                put("id", a.id)
                put("name", a.name)
                put("mime", a.mime)
                put("size", a.size)
                put("kind", a.kind)
                put("status", status)
                a.uri?.let { put("uri", it) }
                a.path?.let { put("path", it) }
                a.fileId?.let { put("fileId", it) }
                a.error?.let { put("error", it) }
                if (a.caption.isNotEmpty()) put("caption", a.caption)
            })
        }
        return arr
    }

    private fun decodeAttachments(arr: JSONArray?): List<Attachment> {
        if (arr == null) return emptyList()
        val out = ArrayList<Attachment>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            arr.optJSONObject(i)?.let { o ->
                out.add(Attachment(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    mime = o.optString("mime"),
                    size = o.optLong("size"),
                    kind = o.optString("kind", "file"),
                    uri = o.optString("uri").ifEmpty { null },
                    path = o.optString("path").ifEmpty { null },
                    fileId = o.optString("fileId").ifEmpty { null },
                    status = o.optString("status", AttachmentStatus.FAILED),
                    error = o.optString("error").ifEmpty { null },
                    caption = o.optString("caption", ""),
                ))
            }
        }
        return out
    }

    private fun parse(o: JSONObject?): ChatMsg? {
        if (o == null) return null
        val role = o.optString("role", "")
        // Any other role, or a missing role, drops the row.
        if (role != "user" && role != "assistant" && role != "divider") return null
        val text = o.optString("text", "")
        // Allow a user message with no text but with attachments to round-trip
        // (photo-only sends); a divider always carries text; drop empty text-only rows.
        if (text.isEmpty() && role == "user" && !o.has("attachments")) return null
        if (text.isEmpty() && role == "divider") return null
        // Anything that was mid-send / mid-stream can't still be in flight after a
        // cold start: a send reads as "sent", a stream as "done".
        val raw = o.optString("status", "done")
        val status = when (raw) {
            "sending" -> "sent"
            "streaming" -> "done"
            else -> raw
        }
        // A row without an id gets a fresh "m_" + nanoTime id, which differs from one load to the
        // next. A missing timestamp becomes 0.0.
        return ChatMsg(
            id = o.optString("id", "").ifEmpty { "m_" + System.nanoTime() },
            role = role,
            text = text,
            ts = o.optDouble("ts", 0.0),
            status = status,
            runId = o.optString("runId", "").ifEmpty { null },
            taskId = o.optString("taskId", "").ifEmpty { null },
            toolCount = o.optInt("toolCount", 0),
            attachments = decodeAttachments(o.optJSONArray("attachments")),
            requestId = o.optString("requestId", "").ifEmpty { null },
        )
    }

    companion object {
        private const val FILE_NAME = "chat.json"
        // Keep the most recent N messages and cap each body so the file stays small.
        private const val MAX_MESSAGES = 400
        private const val MAX_TEXT = 8000
    }
}
