package ui.callback

/**
 * Both results are untyped Any?, so receivers must check the type and null themselves.
 */
interface ResultCallback {

    /**
     * Вызывается при успешном выполнении .
     */

    fun onSuccess(data: Any?)

    /**
     * Вызывается при ошибке.
     */

    fun onError(error: Any?)
}
