/*
 * Process-wide UI visibility flag, flipped by resume and pause callbacks.
 */
package com.cytetia.uaa

/**
 * 记录界面当前是否在前台可见。
 * 在 resume/pause 钩子里手动维护。
 */
object AppForeground {
    @Volatile
    var visible = false
        private set

    fun onResume() {
        visible = true
    }

    fun onPause() {
        visible = false
    }
}
