/*
 * Receives the release actions: onLeftClicked must be implemented, and onRightClicked does nothing
 * unless overridden.
 */
package swipe

import androidx.recyclerview.widget.RecyclerView

abstract class SwipeButtonsActions {
    abstract fun onLeftClicked(viewHolder: RecyclerView.ViewHolder)
    open fun onRightClicked(viewHolder: RecyclerView.ViewHolder) = Unit
}
