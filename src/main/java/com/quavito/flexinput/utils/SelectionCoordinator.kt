package com.quavito.flexinput.utils

import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps which items of one list are selected, with the adapter position each was last seen at,
 * redraws those rows and tells the listener of every change.
 */
open class SelectionCoordinator<I, T : I> {

    interface Listener<I> {
        fun onSelected(item: I)
        fun onDeselected(item: I)
        fun unregister() {}
    }

    private val selectedPositions = LinkedHashMap<T, Int>()
    private var adapter: RecyclerView.Adapter<*>? = null
    private var listener: Listener<in I>? = null

    fun bind(adapter: RecyclerView.Adapter<*>): SelectionCoordinator<I, T> {
        this.adapter = adapter
        return this
    }

    fun setListener(listener: Listener<in I>?) {
        this.listener = listener
    }

    /** A selected item seen at a new position is kept under that position. */
    fun isSelected(item: T, position: Int): Boolean {
        val selectedPosition = selectedPositions[item] ?: return false
        if (selectedPosition != position) selectedPositions[item] = position
        return true
    }

    fun toggle(item: T, position: Int) {
        if (!deselect(item)) select(item, position)
    }

    fun select(item: T, position: Int) {
        selectedPositions[item] = position
        adapter?.notifyItemChanged(position)
        listener?.onSelected(item)
    }

    fun deselect(item: T): Boolean {
        val position = selectedPositions.remove(item) ?: return false
        adapter?.notifyItemChanged(position)
        listener?.onDeselected(item)
        return true
    }

    fun clear() {
        val items = selectedPositions.keys.toList()
        selectedPositions.clear()
        adapter?.notifyDataSetChanged()
        items.forEach { listener?.onDeselected(it) }
    }

    fun close() {
        listener?.unregister()
    }
}
