/*
 * Keeps one process-wide list of pending items of any type.
 */
package app.data

object PendingList {

    val pending = ArrayList<Any>()

    fun clearPending() = pending.clear()

}
