package ui.callback

/**
 * Told when the toolbar's menu button is pressed.
 */
interface MenuClickListener {
    fun onMenuClick()
}
