/*
 * One entry of a run's timeline; only seq, ts and type are required, the rest default to empty.
 */
package com.cytetia.uaa

data class TimelineEntry(
    val seq: Long,
    val ts: Double,
    val type: String,
    val text: String = "",
    val tool: String = "",
    val preview: String = "",
    val ok: Boolean = true,
    val command: String = "",
)
