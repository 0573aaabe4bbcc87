/*
 * Sends shared content (photo, video, product, post, text or forwarded messages) to a chosen set
 * of conversations as one batch request, and holds the state the sharing screens pass around. Each
 * public share method funnels into sendToPeers, which builds one VKMessageInfo per peer and hands
 * the list to VK.execute with a SendMessagesCallback that sets a success flag read once through
 * consumeSendSucceeded. The object also keeps a one-shot conversation handoff, a lock-guarded list
 * of pending message ids, and hidden conversation ids loaded from and saved to preferences under a
 * key tied to the current account.
 */
package app.data

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast
import api.APIManager
import app.kontakt.extensions.randomInRange
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Attachments
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.Video
import com.alsarex.kontakt.vk.api.model.VKApiSendMessageResponse
import com.alsarex.kontakt.vk.api.requests.messages.VKMessageInfo
import com.alsarex.kontakt.vk.api.requests.messages.VKMessageMultipleSendBatch
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference

object MessageShareManager {
    /**
     * Only clearPending writes it here, setting it false under the pending-list lock.
     */
    var isSending: Boolean = false
    /**
     * Set by a successful batch and reset when read through consumeSendSucceeded.
     */
    private var sendSucceeded: Boolean = false
    private val pendingMessageIds: MutableList<Long> = mutableListOf()
    /**
     * Held weakly, so the conversation can be collected before takeSharedConversation reads it,
     * which then returns null.
     */
    private var sharedConversation: WeakReference<Conversation>? = null
    private val hiddenConversationIds: MutableList<Int> = mutableListOf()
    /**
     * Makes loadHiddenConversations read preferences only once for the life of this object; later
     * calls return true at once.
     */
    private var sharingEnabled = false

    private fun buildTextMessage(shareText: String, conversation: Conversation.Peer): VKMessageInfo {
        // Each message gets a value drawn by randomInRange from 1..Int.MAX_VALUE, the peer id
        // widened to Long, and an empty attachment string.
        return VKMessageInfo(APIManager.userId, (1..Int.MAX_VALUE).randomInRange(), conversation.id.toLong(), shareText, "")
    }

    private fun buildForwardMessage(forwardedMessages: List<Message>, conversation: Conversation.Peer): VKMessageInfo {
        // Forwarded messages are named by their ids joined with commas, e.g. ids 10 and 11 give
        // "10,11".
        val conversationMessageIds = forwardedMessages.map { it.messageId }.joinToString(",")
        return VKMessageInfo(APIManager.userId, (1..Int.MAX_VALUE).randomInRange(), conversation.id.toLong(), null, "", conversationMessageIds)
    }

    fun setSharedConversation(conversation: Conversation) {
        sharedConversation = WeakReference(conversation)
    }

    fun clearPending() {
        synchronized(pendingMessageIds) {
            pendingMessageIds.clear()
            isSending = false
        }
    }

    /**
     * One-shot handoff: the reference is dropped on read, so a second call returns null.
     */
    fun takeSharedConversation(): Conversation? {
        val conv = sharedConversation?.get()
        sharedConversation = null
        return conv
    }

    fun getHiddenConversationIds(): List<Int> {
        // Returns the backing list itself, so later hide and unhide calls show through it.
        return hiddenConversationIds
    }

    /**
     * Read-and-reset, so each successful send reports true to at most one caller.
     */
    fun consumeSendSucceeded(): Boolean {
        val v = sendSucceeded
        sendSucceeded = false
        return v
    }

    private fun buildAttachmentMessage(attachments: Attachments, conversation: Conversation.Peer): VKMessageInfo {
        val attachStr = attachments.toAttachmentsString()
        return VKMessageInfo(APIManager.userId, (1..Int.MAX_VALUE).randomInRange(), conversation.id.toLong(), null, attachStr, "")
    }

    private fun sendToPeers(
        photo: Photo? = null,
        video: Video? = null,
        product: Product? = null,
        repost: Post? = null,
        shareText: String? = null,
        sharedUri: Uri? = null,
        sharedUris: ArrayList<Parcelable>? = null,
        forwardedMessages: List<Message>? = null,
        conversations: List<Conversation.Peer>
    ) {
        val messages = ArrayList<VKMessageInfo>(conversations.size)
        for (conversation in conversations) {
            // Peers with id 0 are skipped and get no message.
            if (conversation.id == 0) {
                continue
            }

            // Attachments take priority over forwarded messages, which take priority over text;
            // e.g. a photo plus shareText sends only the photo.
            val attachments: Attachments? = when {
                photo != null || video != null || product != null || repost != null -> Attachments()
                else -> null
            }

            if (attachments != null) {
                // Only the first non-null of photo, video, product and repost is attached.
                when {
                    photo != null -> attachments.add(photo)
                    video != null -> attachments.add(video)
                    product != null -> attachments.add(product)
                    repost != null -> attachments.add(repost)
                }
                messages.add(buildAttachmentMessage(attachments, conversation))
                continue
            }

            if (!forwardedMessages.isNullOrEmpty()) {
                messages.add(buildForwardMessage(forwardedMessages, conversation))
                continue
            }

            // A peer with no attachment, no forwarded messages and empty text gets no message.
            if (!shareText.isNullOrEmpty()) {
                messages.add(buildTextMessage(shareText, conversation))
            }
        }

        // The batch is sent even when no message was built.
        sendMessages(messages)
    }

    fun loadHiddenConversations(context: Context): Boolean {
        if (sharingEnabled) {
            return true
        }
        val hiddenConversationIds = mutableListOf<Int>()
        // Each stored string is parsed with toInt; a missing set adds nothing.
        PrefsHelper.getStringSet(context, hiddenConversationKey())?.forEach {
            hiddenConversationIds.add(it.toInt())
        }

        sharingEnabled = true
        // Ids are appended to the shared list, so loading depends on the sharingEnabled guard to
        // run only once.
        this.hiddenConversationIds.addAll(hiddenConversationIds)
        return true
    }

    private fun hiddenConversationKey(): String {
        // Includes APIManager.userId, so each account keeps its own hidden set.
        return "com.alsarex.kontakt.fragment.ChatManager.hidden_conversation_${APIManager.userId}"
    }

    private fun saveHiddenConversations(context: Context) {
        // Saved as a string set, so duplicate ids collapse into one entry.
        val set = hiddenConversationIds.map { it.toString() }.toSet()
        PrefsHelper.putStringSet(context, hiddenConversationKey(), set)
    }

    private fun sendMessages(messages: List<VKMessageInfo>) {
        VK.execute(VKMessageMultipleSendBatch(messages), SendMessagesCallback())
    }

    fun addPendingMessageId(id: Long) {
        // This lock is shared with isPendingMessage, removePendingMessageId and clearPending.
        synchronized(pendingMessageIds) {
            pendingMessageIds.add(id)
        }
    }

    fun isPendingMessage(id: Long): Boolean {
        synchronized(pendingMessageIds) {
            return pendingMessageIds.contains(id)
        }
    }

    fun removePendingMessageId(id: Long) {
        synchronized(pendingMessageIds) {
            pendingMessageIds.remove(id)
        }
    }

    fun hideConversation(id: Int, context: Context) {
        // Each change rewrites the whole set to preferences at once.
        hiddenConversationIds.add(id)
        saveHiddenConversations(context)
    }

    fun unhideConversation(id: Int, context: Context) {
        hiddenConversationIds.remove(id)
        saveHiddenConversations(context)
    }

    fun sharePhoto(photo: Photo, conversations: List<Conversation.Peer>) {
        sendToPeers(photo = photo, conversations = conversations)
    }

    fun repostPost(repost: Post, conversations: List<Conversation.Peer>) {
        sendToPeers(repost = repost, conversations = conversations)
    }

    fun shareProduct(product: Product, conversations: List<Conversation.Peer>) {
        sendToPeers(product = product, conversations = conversations)
    }

    fun shareVideo(video: Video, conversations: List<Conversation.Peer>) {
        sendToPeers(video = video, conversations = conversations)
    }

    fun shareText(sharingText: String, conversations: List<Conversation.Peer>) {
        sendToPeers(shareText = sharingText, conversations = conversations)
    }

    fun forwardMessages(forwardedMessages: List<Message>, conversations: List<Conversation.Peer>) {
        sendToPeers(forwardedMessages = forwardedMessages, conversations = conversations)
    }

    /**
     * Success shows the sent toast when appContext is set, sets sendSucceeded and clears
     * PendingList.pending.
     */
    class SendMessagesCallback : VKApiCallback<List<VKApiSendMessageResponse>> {
        override fun success(result: List<VKApiSendMessageResponse>) {
            APIManager.appContext?.let { context ->
                val message = context.getString(R.string.messages_are_sent)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            sendSucceeded = true
            if (PendingList.pending.isNotEmpty())
                PendingList.pending.clear()
        }

        override fun fail(error: VKApiExecutionException) {
            APIManager.appContext?.let { context ->
                Toast.makeText(context, error.errorMsg ?: "", Toast.LENGTH_LONG).show()
                // On failure the pending list is cleared only when appContext is set, and
                // sendSucceeded keeps its previous value.
                if (PendingList.pending.isNotEmpty()) PendingList.pending.clear()
            }
        }

    }

}
