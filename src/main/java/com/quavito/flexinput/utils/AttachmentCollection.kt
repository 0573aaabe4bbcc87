package com.quavito.flexinput.utils

import androidx.recyclerview.widget.RecyclerView
import com.quavito.flexinput.model.Attachment

/**
 * The attachments waiting in the input tray, in the order added, shown by [adapter]. Every item
 * added or removed is passed on to the selection listeners; a bound [SelectionCoordinator] adds
 * what it selects and removes what it deselects.
 */
class AttachmentCollection<T : Attachment<*>>(private val adapter: RecyclerView.Adapter<*>) :
        SelectionCoordinator.Listener<T> {

    private val items = ArrayList<T>()
    private val listeners = ArrayList<SelectionCoordinator.Listener<in T>>()

    val size: Int
        get() = items.size

    operator fun get(position: Int): T = items[position]

    fun getAll(): ArrayList<T> = ArrayList(items)

    fun addSelectionListener(listener: SelectionCoordinator.Listener<in T>) {
        listeners.add(listener)
    }

    fun bindSelection(coordinator: SelectionCoordinator<T, *>) {
        coordinator.setListener(this)
    }

    override fun onSelected(item: T) {
        addAttachment(item)
    }

    override fun onDeselected(item: T) {
        remove(item)
    }

    fun addAttachment(item: T) {
        items.add(item)
        adapter.notifyItemInserted(items.size - 1)
        listeners.forEach { it.onSelected(item) }
    }

    @Suppress("UNCHECKED_CAST")
    fun add(item: Any) {
        addAttachment(item as T)
    }

    fun remove(item: Any): Boolean {
        val position = items.indexOf(item)
        if (position < 0) return false
        val removed = items.removeAt(position)
        adapter.notifyItemRemoved(position)
        listeners.forEach { it.onDeselected(removed) }
        return true
    }

    fun setAll(all: List<Any>) {
        clear()
        adapter.notifyDataSetChanged()
        all.forEach { add(it) }
    }

    fun restoreAll(all: List<T>) {
        all.forEach { addAttachment(it) }
    }

    fun transferFrom(other: AttachmentCollection<T>) {
        restoreAll(other.getAll())
    }

    /** Empties the list without telling the adapter; the caller redraws the removed rows. */
    fun clear() {
        val removed = ArrayList(items)
        items.clear()
        removed.forEach { item -> listeners.forEach { it.onDeselected(item) } }
    }
}
