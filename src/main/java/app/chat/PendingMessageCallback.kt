/*
 * Finishes a pending message send by handing the fragment a message to replace the pending entry
 * with. That is the first message the API returned, or the prepared fallback message when nothing
 * came back or the request failed. Each path then asks the fragment to refresh the message range
 * and reports to the optional listener.
 */
package app.chat

import api.APIManager
import upload.UploadListener
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList

class PendingMessageCallback(
    private val chatFragment: ChatFragment,
    private val sendingMessage: PendingMessage,
    private val fallbackMessage: Message,
    private val resultListener: UploadListener?
) : VKApiCallback<VKList<Message>> {

    override fun success(resultMessages: VKList<Message>) {
        // The emptiness check must come first, because first() on an empty list throws
        // NoSuchElementException.
        if (!resultMessages.isNullOrEmpty()) {
            // onPendingMessageSent runs before handleSentMessage, and both receive the same
            // message.
            chatFragment.onPendingMessageSent(sendingMessage, resultMessages.first(), APIManager.userId)
            chatFragment.handleSentMessage(sendingMessage, resultMessages.first())
        } else {
            chatFragment.onPendingMessageSent(sendingMessage, fallbackMessage, APIManager.userId)
            chatFragment.handleSentMessage(sendingMessage, fallbackMessage)
            chatFragment.notifyMessageRangeChanged(sendingMessage.id, APIManager.userId)
        }
        chatFragment.notifyMessageRangeChanged(sendingMessage.id, APIManager.userId)
        resultListener?.onSuccess()
    }

    override fun fail(error: VKApiExecutionException) {
        // On failure the pending entry is replaced with fallbackMessage. The exception itself goes
        // nowhere.
        chatFragment.onPendingMessageSent(sendingMessage, fallbackMessage, APIManager.userId)
        chatFragment.handleSentMessage(sendingMessage, fallbackMessage)
        chatFragment.notifyMessageRangeChanged(sendingMessage.id, APIManager.userId)
        resultListener?.onSuccess()
    }
}
