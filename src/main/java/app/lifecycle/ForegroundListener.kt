package app.lifecycle

import ui.callback.LifecycleDelegate

/**
 * The app's view of the process lifecycle: the first resume brings it to the foreground, hidden UI
 * sends it to the background.
 */
interface ForegroundListener : LifecycleDelegate {
    fun onAppForeground()
    fun onAppBackground()

    override fun onFirstResume() = onAppForeground()

    override fun onBackground() = onAppBackground()
}
