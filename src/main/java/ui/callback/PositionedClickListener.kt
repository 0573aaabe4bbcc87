package ui.callback

import android.view.View

/**
 * Passes the item position and its string value along with the clicked view.
 */
interface PositionedClickListener {

    /**
     * Вызвать событие, когда пользователь нажимает на view.
     */
    fun onItemClick(view: View, position: Int, value: String)
}
