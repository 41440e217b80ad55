/*
 * Does local clean-up when the server goes quiet: it ends an active run after 40 s without
 * activity, marks running or approval-waiting tasks untouched for 120 s as completed, and then
 * posts itself to Hub.main again after 10 s.
 */
package com.cytetia.uaa

/** 静默看门狗：每 10 秒执行一次并重新调度自身。 */
class QuietWatchdogTick : Runnable {
  override fun run() {
    val now = System.currentTimeMillis()
    val rid = Hub.activeRun.value
    if (rid != null && now - Hub.activeTouchedMs > 40_000) {
      // 活跃 run 超过 40 秒无动静就本地收尾。
      Hub.closeRunLocally(rid, Hub.Status.DONE)
    }
    // The stale keys are copied under the Hub lock, and the list update below runs outside that
    // lock.
    val stale = synchronized(Hub) {
      Hub.taskTouched.filterValues { now - it > 120_000 }.keys.toList()
    }
    if (stale.isNotEmpty()) {
      // CAS 更新任务列表：久未更新且仍在运行或待审批的任务标为已完成。
      while (true) {
        val old = Hub.tasks.value
        val next = old.map { t ->
          if (t.key in stale && (t.status == "running" || t.status == "waiting_approval")) {
            t.copy(status = "completed", summary = t.summary.ifEmpty { "已静默结束（服务端没有发收尾帧）" })
          } else {
            t
          }
        }
        // If tasks changed between the read and the swap, the loop maps the fresh list again, so
        // no other update is lost.
        if (Hub.tasks.compareAndSet(old, next)) break
      }
      // Dropping these entries keeps the same tasks from being picked up on every tick.
      synchronized(Hub) { stale.forEach { Hub.taskTouched.remove(it) } }
    }
    Hub.main.postDelayed(this, 10_000)
  }
}
