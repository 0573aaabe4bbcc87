/*
 * Delivers an operation's result: subclasses must handle onSuccess, while errors are ignored
 * unless onError is overridden.
 */
package ui.callback

abstract class ErrorSuccessCallback<T> {
    abstract fun onSuccess(result: T)
    open fun onError(error: String) {}
}
