/*
 * Holds one snapshot of host metrics as an immutable data class, so equals and copy work field by
 * field when a snapshot is compared or updated.
 */
package com.cytetia.uaa

/**
 * Every field has a default, so a snapshot can be built from partial data, and nullable numbers
 * keep a missing reading apart from a real zero.
 */
data class SysInfo(
    val ts: Double = 0.0,
    val hostname: String = "",
    val uptimeS: Long? = null,
    val load: List<Double> = emptyList(),
    val cores: Int? = null,
    val cpuPct: Double? = null,
    val memTotalMb: Double? = null,
    val memUsedMb: Double? = null,
    val memPct: Double? = null,
    val swapTotalMb: Double? = null,
    val swapUsedMb: Double? = null,
    val disks: List<DiskInfo> = emptyList(),
    val rxBps: Double? = null,
    val txBps: Double? = null,
    val tempC: Double? = null,
    val gwVersion: String = "",
    val gwUptimeS: Long? = null,
    val gwSeq: Long? = null,
    val gwPlatform: String = "",
    val paired: Int? = null,
    val online: Int? = null,
    val deviceNames: List<String> = emptyList(),
    val fetchedAtMs: Long = 0,
)
