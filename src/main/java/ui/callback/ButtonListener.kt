package ui.callback

import android.view.View

/**
 * Primary and secondary presses arrive separately, each with only the tapped view.
 */
interface ButtonListener {

    /**
     * Вызывает событие при нажатии на основную кнопку.
     *
     * @param view representation
     */
    fun onPrimaryClick(view: View)

    /**
     * Вызывает событие при нажатии на дополнительную кнопку.
     *
     * @param view representation
     */
    fun onSecondaryClick(view: View)
}
