/*
 * Callbacks for a first resume and for going to the background.
 */
package ui.callback

interface LifecycleDelegate {
    fun onFirstResume()
    fun onBackground()
}
