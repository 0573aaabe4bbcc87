/*
 * Attaches a PendingActionQueue to each view through a tag, creating it on first use, and runs
 * those queues across the views returned by c3_2.a or b3_2.b; setFlag stores a Boolean under a
 * separate tag key.
 */
package ui.viewtags

import android.view.View
import android.view.ViewGroup
import androidx.core.view.b3_2
import androidx.core.view.c3_2

private val pendingTagKey = TagKeys.pendingTagKey
private val flagTagKey = TagKeys.flagTagKey

fun View.flushViewTree() {
    c3_2.a(this).forEach { it.getPendingTag().runAll() }
}

fun ViewGroup.flushChildren() {
    b3_2.b(this).forEach { it.getPendingTag().runAll() }
}

/**
 * Creates and stores the queue on first access, so later calls on the same view return the same
 * instance.
 */
private fun View.getPendingTag(): PendingActionQueue {
    val existingTag = getTag(pendingTagKey) as PendingActionQueue?
    if (existingTag != null)
        return existingTag
    val newTag = PendingActionQueue()
    setTag(pendingTagKey, newTag)
    return newTag
}

fun View.setFlag(value: Boolean) {
    setTag(flagTagKey, value)
}
