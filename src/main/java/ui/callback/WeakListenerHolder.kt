package ui.callback

import java.lang.ref.WeakReference

/**
 * Listeners arrive as WeakReference, so registering one does not keep it alive.
 */
interface WeakListenerHolder {

    /**
     * Зарегистрировать слушатель как получатель событий.
     */

    fun registerListener(listener: WeakReference<MenuClickListener>?)
}
