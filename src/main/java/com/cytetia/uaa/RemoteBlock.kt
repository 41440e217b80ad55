/*
 * Holds one snapshot of data of type T with its load state.
 */
package com.cytetia.uaa

data class RemoteBlock<T>(
    val data: T? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val updatedAtMs: Long = 0L,
)
