/*
 * Reports whether an action succeeded or was cancelled.
 */
package ui.callback

interface BaseActionCallback {
    fun onSuccess()
    fun onCancel()
}
