package ui.callback

import android.view.View

/**
 * Carries only the clicked view, with no item or position.
 */
interface ClickListener {

    /**
     * Вызывать событие при нажатии на представление.
     *
     * @param view представление виджета
     */
    fun onViewClick(view: View)
}
