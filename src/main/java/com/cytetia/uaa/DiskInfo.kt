/*
 * Describes one mount's capacity and usage; any of the three figures may be null.
 */
package com.cytetia.uaa

data class DiskInfo(val mount: String, val totalGb: Double?, val usedGb: Double?, val pct: Double?)
