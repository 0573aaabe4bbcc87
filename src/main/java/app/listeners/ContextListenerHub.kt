/*
 * Holds one shared Context and hands it to registered listeners: setContext stores it and notifies
 * every current listener, while addListener first replays the stored Context, if any, to the
 * newcomer.
 */
package app.listeners

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextListenerHub {
    @Volatile
    private var context: Context? = null
    private val listeners: MutableSet<ContextListener> = CopyOnWriteArraySet<ContextListener>()

    fun addListener(listener: ContextListener) {
        context?.let { listener.onContextSet(it) }
        listeners.add(listener)
    }

    fun clearContext() {
        context = null
    }

    fun setContext(context: Context) {
        this.context = context
        listeners.forEach { it.onContextSet(context) }
    }
}
