/*
 * Chooses how a finished task is announced; app visibility outranks the silent setting.
 */
package com.cytetia.uaa

/** 任务完成通知的三态策略。应用前台可见时 SKIP；否则按静默设置取 QUIET 或 POPUP。 */
object NotifyPolicy {
    enum class Mode { POPUP, QUIET, SKIP }

    fun mode(silent: Boolean, appVisible: Boolean): Mode = when {
        appVisible -> Mode.SKIP
        silent -> Mode.QUIET
        else -> Mode.POPUP
    }
}
