/*
 * Orders TaskItem values newest-updated first by passing the arguments to compareValues in swapped
 * order.
 */
package com.cytetia.uaa

/** 按 updatedAt 降序比较任务。 */
class TaskUpdatedDescending : Comparator<TaskItem> {
  override fun compare(a: TaskItem, b: TaskItem) = compareValues(b.updatedAt, a.updatedAt)
}
