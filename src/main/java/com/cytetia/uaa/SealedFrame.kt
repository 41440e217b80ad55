package com.cytetia.uaa

/** 一帧密文：序号 `n`、`nonce` 与 `ciphertext`。 */
data class SealedFrame(
    val n: Long,
    val nonce: ByteArray,
    val ciphertext: ByteArray,
)
