package ui.callback

/**
 * Колбэк запроса с возможностью повторить попытку
 */

interface RetryCallback<T> : ApiCallbackListener<T> {

    /**
     * Lets the receiver ask for the request again; results still arrive through
     * ApiCallbackListener.
     */
    fun onRetry()

}
