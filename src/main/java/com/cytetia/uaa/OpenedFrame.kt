package com.cytetia.uaa

/** 传输层加密信封的开箱结果。 */
sealed class OpenedFrame {
    /** 开箱成功：[plain] 为信封内原始业务帧字节。 */
    class Ok(val n: Long, val plain: ByteArray) : OpenedFrame()

    /** 帧序号 [n] 低于 [expectedAtLeast]：视为重放帧。 */
    class Replay(val n: Long, val expectedAtLeast: Long) : OpenedFrame()

    /** 开箱失败，[reason] 为失败原因。 */
    class Failed(val reason: String) : OpenedFrame()
}
