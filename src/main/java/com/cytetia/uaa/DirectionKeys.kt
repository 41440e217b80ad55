package com.cytetia.uaa

/** Per-direction keys: client-to-server and server-to-client. */
data class DirectionKeys(val c2s: ByteArray, val s2c: ByteArray)
