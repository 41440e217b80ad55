/*
 * Holds an immutable snapshot of connection and transfer diagnostics; every field has a default of
 * zero, false or empty, so Diag() gives a blank starting state.
 */
package com.cytetia.uaa

/**
 * As a data class it gains copy and equals, so an update makes a new instance through copy.
 */
data class Diag(
    val url: String = "",
    val deviceId: String = "",
    val lastSeq: Long = 0L,
    val frames: Long = 0L,
    val reconnects: Long = 0L,
    val dropped: Long = 0L,
    val lastError: String = "",
    val lastFrameAt: Long = 0L,
    val serverTimeSkewMs: Long = 0L,
    val protocol: Int = 0,
    val encrypted: Boolean = false,
    val e2eePending: Int = 0,
    val sends: Long = 0L,
    val sendFailures: Long = 0L,
    val uploads: Long = 0L,
    val uploadFailures: Long = 0L,
    val downloadFailures: Long = 0L,
    val acksMatched: Long = 0L,
    val acksByFallback: Long = 0L,
)
