/*
 * Holds one immutable balance snapshot per provider and model; amounts are nullable strings, and a
 * default instance reports available as false.
 */
package com.cytetia.uaa

data class Balance(
    val provider: String = "",
    val model: String = "",
    val currency: String = "",
    val total: String? = null,
    val granted: String? = null,
    val toppedUp: String? = null,
    val available: Boolean = false,
    val checkedAt: Double = 0.0,
    val cached: Boolean = false,
    val error: String? = null,
    val todayTokens: Long? = null,
    val fetchedAtMs: Long = 0L,
)
