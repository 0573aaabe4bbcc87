/*
 * Asks the implementer to reload its data; it takes no arguments and returns nothing.
 */
package ui.callback

interface RefreshListener {

    /**
     * Обновить данные.
     */

    fun onRefresh()
}
