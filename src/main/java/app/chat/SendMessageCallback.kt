/*
 * Receives the result of a send-message API call and hands the message to the chat fragment. A
 * plain-text send with a pending placeholder resolves that placeholder. A send with attachments,
 * or with no placeholder, is appended as a new message. On failure, the locally built message
 * follows the same two paths in place of the server's copy.
 */
package app.chat

import api.APIManager
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.PendingMessage
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList

class SendMessageCallback(
    private val composerState: ChatFragment.ComposerState,
    private val pendingMessage: PendingMessage?,
    private val root: ChatFragment,
    private val message: Message
) : VKApiCallback<VKList<Message>> {

    override fun success(result: VKList<Message>) {
        // An empty result list leaves the chat untouched.
        result.firstOrNull()?.let { sent ->
            if (!composerState.withAttachments && pendingMessage != null) {
                root.onPendingMessageSent(pendingMessage, sent, APIManager.getUserId())
                root.handleSentMessage(pendingMessage, sent)
            } else {
                root.appendMessage(message = sent, userId = APIManager.getUserId())
                root.onMessageChanged(sent)
            }
        }
    }

    override fun fail(error: VKApiExecutionException) {
        if (!composerState.withAttachments && pendingMessage != null) {
            root.onPendingMessageSent(pendingMessage, message, APIManager.getUserId())
            root.handleSentMessage(pendingMessage, message)
        } else {
            root.appendMessage(message = message, userId = APIManager.getUserId())
            root.onMessageChanged(message)
        }
    }
}
