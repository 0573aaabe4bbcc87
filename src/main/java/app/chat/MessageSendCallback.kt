/*
 * Adapts a VK API send callback to an optional UploadResultListener, reporting only success or
 * error; neither the returned message nor the exception is passed on.
 */
package app.chat

import app.listeners.UploadResultListener
import com.alsarex.kontakt.model.Message
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class MessageSendCallback(
    private val listener: UploadResultListener?
) : VKApiCallback<Message> {

    override fun success(result: Message) {
        listener?.onSuccess()
    }

    override fun fail(error: VKApiExecutionException) {
        listener?.onError()
    }
}
