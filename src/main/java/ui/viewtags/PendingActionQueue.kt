/*
 * Holds pending actions and runs them from the last list entry back to the first.
 */
package ui.viewtags

internal class PendingActionQueue {
    private val actions = ArrayList<PendingAction>()
    fun runAll() {
        for (i in actions.lastIndex downTo 0){
            actions[i].run()
        }
    }
}
