/*
 * Decodes one inbound JSON event into a Frame and reads payload fields with fixed defaults. The
 * text overload wraps the JSONObject overload, and both return null instead of throwing when the
 * JSON is invalid or carries no type.
 */
package com.cytetia.uaa

import org.json.JSONObject

// ---------- 一帧入站事件 / 类型化解码 ----------

data class Frame(
    val seq: Long,
    val ts: Double,
    val type: String,
    val taskId: String?,
    val runId: String?,
    val eventId: String,
    val payload: JSONObject,
) {
    /**
     * A missing key gives "", false, 0 or 0.0; has also treats an explicit JSON null as absent,
     * and obj returns null.
     */
    fun str(key: String) = payload.optString(key, "")
    fun bool(key: String) = payload.optBoolean(key, false)
    fun int(key: String) = payload.optInt(key, 0)
    fun long(key: String) = payload.optLong(key, 0)
    fun num(key: String) = payload.optDouble(key, 0.0)
    fun has(key: String) = payload.has(key) && !payload.isNull(key)
    fun obj(key: String) = payload.optJSONObject(key)

    /** 是否属于 v2 信封类型（[Lmp.V2_TYPES]）。 */
    val isV2 get() = type in Lmp.V2_TYPES

    companion object {
        fun parse(text: String): Frame? = try {
            parse(JSONObject(text))
        } catch (_: Exception) {
            null
        }

        fun parse(o: JSONObject): Frame? = try {
            // The short key "t" wins, and "type" is read only when "t" is missing or empty.
            val type = o.optString("t", "").ifEmpty { o.optString("type", "") }
            // task_id and run_id become null when they are null, absent or empty; without a
            // payload object the whole message serves as the payload.
            if (type.isEmpty()) null else Frame(
                seq = o.optLong("seq", 0),
                ts = o.optDouble("ts", 0.0),
                type = type,
                taskId = if (o.isNull("task_id")) null else o.optString("task_id").ifEmpty { null },
                runId = if (o.isNull("run_id")) null else o.optString("run_id").ifEmpty { null },
                eventId = o.optString("event_id", ""),
                payload = o.optJSONObject("payload") ?: o,
            )
        } catch (_: Exception) {
            null
        }
    }
}
